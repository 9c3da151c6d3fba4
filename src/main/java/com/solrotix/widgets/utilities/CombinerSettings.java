package com.solrotix.widgets.utilities;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Optimization settings to apply to an URL before downloading
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CombinerSettings {

    /** Query param value that removes the param so the server's default is used */
    public static final String useDefault = "-1";

    /**
     * Every constant here is read back from incoming URLs by extractDefaultParams, so a new
     * constant also takes part in that parsing.
     */
    public enum CombinerUrlQueryParam {
        PARAM_HEIGHT("h"),
        PARAM_WIDTH("w"),
        PARAM_SCALE("scale"),
        PARAM_TYPE("type"),
        PARAM_FORMAT("format"),
        PARAM_BORDER("border"),
        PARAM_TRANSPARENT("transparent"),
        PARAM_MODE("mode"),
        PARAM_ACCURACY("accuracy"),
        PARAM_BACKGROUND("background"),
        PARAM_IMG("img"),
        PARAM_GRAY_SCALE("grayscale"),
        PARAM_MOVE_Y("y"),
        PARAM_LOCATION("location")
        ;

        String mParam;

        CombinerUrlQueryParam(String param) {
            mParam = param;
        }

        public final String getQueryParamString() {
            return mParam;
        }
    }

    public enum ScaleType {
        CROP("crop"),
        STRETCH("stretch"),
        BORDER("border");

        private String mParam;

        ScaleType(String param) {
            this.mParam = param;
        }

        public String getParam() {
            return mParam;
        }
    }

    public enum TransformationMode {
        CROP("crop"),
        SCALE("scale");
        private String mParam;

        TransformationMode(String param) {
            this.mParam = param;
        }

        public String getParam() {
            return mParam;
        }
    }

    /** Stores the specified mSettings to apply to URL*/
    private final Map<CombinerUrlQueryParam, String> mSettings = new HashMap();
  	/**
  	 * This flag defaults to true and is kept apart from the height value stored in mSettings.
  	 */
  	private boolean setHeight = true;

    /**
     * Creates new instance of CombinerSettings with "sane" defaults
     * @return A new instance of CombinerSettings with default mSettings:
     * 		transparent=true, scale=crop
     */
    public static CombinerSettings createNew() {
        return new CombinerSettings();
    }

    /**
     * These defaults are stored like any caller setting, so a later setTransparent or setScaleType
     * call replaces them.
     */
    private CombinerSettings() {
        setTransparent(true);
        setScaleType(ScaleType.CROP);
    }
    
    public boolean isSetHeight()
    {
    	return setHeight;
    }
    
    public void shouldSetHeight(boolean value)
    {
    	setHeight = value;
    }
    
    /**
     * Constructs a URL with appended optimization mSettings
     * @param url Base URL to add optimization mSettings
     * @return Optimized URL
     */
    public String addSettingsToUrl(String url) {

        // A null or empty url is returned unchanged.
        if (!TextUtils.isEmpty(url)) {

            // Parse the Base Url
            Uri uri = Uri.parse(url);
            // Find the default query params that were set
            Map<CombinerUrlQueryParam, String> defaultParams = extractDefaultParams(uri);

            // Get a new builder so we can set parameters
            Uri.Builder builder = uri.buildUpon();

            // We will construct a list of the correct params to insert
            // Adding the default params first
            Map<CombinerUrlQueryParam, String> finalParams =  new HashMap();

            // The URL's own values go in first so that any key set on this instance overwrites
            // them in the next loop.
            for (Map.Entry<CombinerUrlQueryParam, String> defaults :  defaultParams.entrySet()) {
                finalParams.put(defaults.getKey(), defaults.getValue());
            }

            // Add our params, replacing the default params if it has been set
            // or remove if it has been set to useDefault value
            for (Map.Entry<CombinerUrlQueryParam, String> ours :  mSettings.entrySet()) {
                // Remove if useDefault
                if (useDefault.equals(ours.getValue())) {
                    // A value of useDefault drops the key even when the incoming URL carried it,
                    // so the server falls back to its own default. For example, setWidth(-1)
                    // stores "-1" and removes w=300 from the URL.
                    finalParams.remove(ours.getKey());
                } else {
                    finalParams.put(ours.getKey(), ours.getValue());
                }
            }
            // Now we need to clear the query and set our final params
            builder.clearQuery();

            // Add each query param
            for (Map.Entry<CombinerUrlQueryParam, String> entry : finalParams.entrySet()) {
                // Only keys listed in CombinerUrlQueryParam come back after the query was cleared,
                // so any other query parameter of the input URL is lost. The order of the keys
                // follows HashMap iteration and is not fixed.
                builder.appendQueryParameter(entry.getKey().getQueryParamString(), entry.getValue());
            }

            // Get the final Uri
            uri = builder.build();

            // Assuming things didn't fall apart, return the string representation of the optimized URL
            if (uri != null) {
                url = uri.toString();
            }

        }

        // Return the original url if it was empty
        return url;
    }

    /**
     * Uri.getQueryParameter returns only the first value of a repeated key, so later duplicates in
     * the URL are ignored.
     */
    private static Map<CombinerUrlQueryParam, String> extractDefaultParams(Uri uri) {
        HashMap<CombinerUrlQueryParam, String> returnMap = new HashMap<>();
        for (CombinerUrlQueryParam param : CombinerUrlQueryParam.values()) {
            final String value = uri.getQueryParameter(param.getQueryParamString());
            if (value != null) {
                returnMap.put(param, value);
            }
        }
        return returnMap;
    }


    public void setWidth(int width) {
        mSettings.put(CombinerUrlQueryParam.PARAM_WIDTH, String.valueOf(width));
    }

    public void setHeight(int height) {
        mSettings.put(CombinerUrlQueryParam.PARAM_HEIGHT, String.valueOf(height));
    }

    public void setScaleType(CombinerSettings.ScaleType type) {
        mSettings.put(CombinerUrlQueryParam.PARAM_SCALE, type.getParam());
    }

    public void setMoveYTop() {
        mSettings.put(CombinerUrlQueryParam.PARAM_MOVE_Y, "0");
    }

    public void setType(String mimeType) {
        mSettings.put(CombinerUrlQueryParam.PARAM_TYPE, mimeType);
    }

    public void setFormat(String format) {
        mSettings.put(CombinerUrlQueryParam.PARAM_FORMAT, format);
    }

    public void setBorderColor(String color) {
        mSettings.put(CombinerUrlQueryParam.PARAM_BORDER, color);
    }

    public void setTransparent(boolean transparent) {
        mSettings.put(CombinerUrlQueryParam.PARAM_TRANSPARENT, String.valueOf(transparent));
    }

    public void setGrayScale(boolean grayScale) {
        mSettings.put(CombinerUrlQueryParam.PARAM_GRAY_SCALE, String.valueOf(grayScale));
    }

    public void setTransformationMode(TransformationMode mode) {
        mSettings.put(CombinerUrlQueryParam.PARAM_MODE, mode.getParam());
    }

    /**
     * The float is stored as String.valueOf gives it, so 0.5f becomes "0.5" and 1f becomes "1.0".
     */
    public void setAccuracy(float accuracy) {
        mSettings.put(CombinerUrlQueryParam.PARAM_ACCURACY, String.valueOf(accuracy));
    }

    public void setBackgroundColor(String color) {
        mSettings.put(CombinerUrlQueryParam.PARAM_BACKGROUND, color);
    }

    public void setLocation(LocationType locationType) {
        if (locationType != null) {
            // The lowercased constant name becomes the value, for example CENTER becomes "center".
            // Locale.US keeps this independent of the device locale. A null argument leaves any
            // earlier value in place.
            mSettings.put(CombinerUrlQueryParam.PARAM_LOCATION, locationType.name().toLowerCase(Locale.US));
        }
    }

    public enum LocationType {
        CENTER, MANUAL, ORIGIN
    }
}
