/*
 * Asks the server to rename the user's entry and reports the outcome to a delegate. perform sends
 * a changeEntryName GET request with the swid and the URL-encoded new name, using a plain
 * ServerHandler, so no reply fields are read. onPostExecute then calls the delegate's success or
 * failure method.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RenameEntryTask extends ServerTask<RenameEntryTask.Delegate> {
    /**
     *      ******************************************
     *      INTERFACES
     *      ******************************************
     */
    public interface Delegate {
        public void renameEntryTaskSuccess(RenameEntryTask task);
        public void renameEntryTaskFailure(RenameEntryTask task);
    }

    /**
     *      ******************************************
     *      ATTRIBUTES
     *      ******************************************
     */
    private String mSwid;
    private String mName;

    /**
     *      ******************************************
     *      LIFECYCLE
     *      ******************************************
     */
    public RenameEntryTask(String swid, String name) {
        mSwid = swid;
        mName = name;
    }

    /**
     *      ******************************************
     *      ACCESSORS
     *      ******************************************
     */
    public String getName() { return mName; }

    /**
     *      ******************************************
     *      SERVER COMM
     *      ******************************************
     */
    public boolean perform() {
        // create a GET request
        StringBuffer url = new StringBuffer(Config.getInstance().getBaseURL());
        url.append("changeEntryName");
        // The braces around the swid are sent percent-encoded as %7B and %7D, while the swid
        // itself is not encoded.
        url.append("?swid=").append("%7B").append(mSwid).append("%7D");
        try {
            // URLEncoder form-encodes the name, so My Team becomes My+Team. UTF-8 is a charset
            // every Java platform must support, so the empty catch is not reached in practice.
            url.append("&entryName=").append(URLEncoder.encode(mName, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {}

        // Success needs both a true download result and no exception recorded, as reported by
        // getException.
        return download(url.toString(), new ServerHandler()) && (getException() == null);
    }

    /**
     * With no delegate set nothing is notified, but the superclass step still runs.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // notify the delegate that the task is done
        if (mDelegate != null) {
            if (result)
                mDelegate.renameEntryTaskSuccess(this);
            else
                mDelegate.renameEntryTaskFailure(this);
        }
        // call super
        super.onPostExecute(result);
    }
}
