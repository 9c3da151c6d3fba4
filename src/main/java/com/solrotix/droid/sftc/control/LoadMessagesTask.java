/*
 * Fetches the user's in-app messages from the server and turns the XML reply into Message objects.
 * perform builds a GET URL from the configured base URL, the app version and the optional swid and
 * entry id, then passes it to download with a ResponseHandler. ResponseHandler is an inner SAX
 * handler that appends each parsed UserMessage to the task's message list. onPostExecute then
 * calls the delegate's success or failure method, and the delegate reads the list through
 * getMessages.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.data.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoadMessagesTask extends ServerTask<LoadMessagesTask.Delegate> {
    /**
     *      ******************************************
     *      INTERFACES
     *      ******************************************
     */
    public interface Delegate {
        /**
         * Exactly one of these two is called per finished run, chosen by the result passed to
         * onPostExecute; the task itself is passed so the delegate can read the messages.
         */
        public void loadMessagesSuccess(LoadMessagesTask task);
        public void loadMessagesFailure(LoadMessagesTask task);
    }

    /**
     *      ******************************************
     *      ATTRIBUTES
     *      ******************************************
     */
    private String mSwid;
    private Number mEntryId;
    /**
     * Created once with the task and never cleared here, so each parsed message is added after any
     * already held; getMessages returns this same list, not a copy.
     */
    private List<Message> mMessages = new ArrayList<Message>();

    /**
     *      ******************************************
     *      LIFECYCLE
     *      ******************************************
     */
    public LoadMessagesTask(String swid, Number entryId) {
        mSwid = swid;
        mEntryId = entryId;
    }

    // accessors
    public String getSwid() {
        return mSwid;
    }

    public Number getEntryId() {
        return mEntryId;
    }

    public List<Message> getMessages() {
        return mMessages;
    }

    /**
     *      ******************************************
     *      SERVER COMM
     *      ******************************************
     */
    public boolean perform() {
        // create a GET request
        StringBuffer url = new StringBuffer(Config.getInstance().getBaseURL());
        url.append("userMessages?platform=ANDROID&version=");
        url.append(Program.APP_VERSION_NAME);
        if (mSwid != null) {
            // The swid is wrapped in percent-encoded braces, %7B and %7D, while the swid itself is
            // appended as is, so a swid of ABC is sent as &swid=%7BABC%7D.
            url.append("&swid=").append("%7B").append(mSwid).append("%7D");
        }
        if (mEntryId != null) {
            url.append("&entryId=").append(mEntryId);
        }

        // The return value is download's boolean; the parsed messages are left in mMessages by the
        // handler as a side effect.
        return download(url.toString(), new ResponseHandler());
    }

    /**
     * A true result calls loadMessagesSuccess and anything else calls loadMessagesFailure, in both
     * cases before the superclass step runs.
     */
    protected void onPostExecute(Boolean result) {
        // notify the delegate that the task is done
        if (result)
            mDelegate.loadMessagesSuccess(this);
        else
            mDelegate.loadMessagesFailure(this);
        // call super
        super.onPostExecute(result);
    }

    /**
     * A non-static inner class, so it adds messages straight into the enclosing task's mMessages.
     * It tracks depth with three flat states instead of a stack: outside the list, inside
     * UserMessages, or inside one UserMessage. The constructor sets Pacific time on mDateParser,
     * which already exists because field initializers run before the constructor body.
     */
    class ResponseHandler extends ServerHandler {
        /**
         *      LIFECYCLE
         */
        public ResponseHandler() {
            // set timezone on dates
            mDateParser.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        }

        /**
         *      PARSING VARIABLES
         */
        // states to track where in the XML we are
        final static int STATE_NONE = 0;
        final static int STATE_USER_MESSAGES = 1;
        final static int STATE_USER_MESSAGE = 2;

        // the current state
        int mParseState;

        // objects being created
        Message mCurrentMessage;

        // date parsing
        private SimpleDateFormat mDateParser = new SimpleDateFormat("yyyyMMddHHmmss");

        /**
         *      PARSING METHODS
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // based on parsing state, check tags to verify if they match the states needed
            switch (mParseState) {
                // The int state field defaults to 0, so parsing starts here; any element other
                // than UserMessages is skipped at this level, and content outside the message list
                // is ignored.
                case STATE_NONE :
                    // top level - look for the message list
                    if (localName.equals("UserMessages"))
                        mParseState = STATE_USER_MESSAGES;
                    break;
                case STATE_USER_MESSAGES :
                    // Only a UserMessage directly inside the list starts a message; other elements
                    // at this level are ignored.
                    if (localName.equals("UserMessage")) {
                        // begin capturing a new message
                        mCurrentMessage = new Message();
                        // set from attributes
                        mCurrentMessage.setMessageId(attributes.getValue("ID"));
                        // Only the exact lowercase string true turns on show-once; a missing
                        // attribute or TRUE gives false.
                        mCurrentMessage.setShowOnlyOnce("true".equals(attributes.getValue("showOnce")));
                        // SAX getValue returns null for an attribute that is absent, and that null
                        // is stored as is.
                        mCurrentMessage.setType(attributes.getValue("type"));
                        mCurrentMessage.setPlatform(attributes.getValue("platform"));
                        mCurrentMessage.setVersion(attributes.getValue("version"));
                        mCurrentMessage.setTitle(attributes.getValue("title"));
                        mCurrentMessage.setURL(attributes.getValue("URL"));
                        // parse dates
                        String value = attributes.getValue("startDate");
                        // Dates are optional, so with no startDate attribute the setter is not
                        // called. A value is read with the yyyyMMddHHmmss pattern in Pacific time,
                        // and text that does not parse stops the whole parse with a SAXException.
                        if (value != null) {
                            try {
                                mCurrentMessage.setShowStartDate(mDateParser.parse(value));
                            }
                            catch (ParseException e) {
                                throw new SAXException("Exception parsing matchup list date", e);
                            }
                        }
                        // endDate gets the same optional handling as startDate.
                        value = attributes.getValue("endDate");
                        if (value != null) {
                            try {
                                mCurrentMessage.setShowEndDate(mDateParser.parse(value));
                            }
                            catch (ParseException e) {
                                throw new SAXException("Exception parsing matchup list date", e);
                            }
                        }
                        // transition state
                        mParseState = STATE_USER_MESSAGE;
                    }
                    break;
                // Elements nested in a message leave the state unchanged, so their end tags are
                // ignored and only the UserMessage end tag closes the message.
                case STATE_USER_MESSAGE :
                    break;
            }

            // call super
            super.startElement(uri, localName, name, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            switch (mParseState) {
                // message list - look for its end tag
                case STATE_USER_MESSAGES :
                    // Closing the list returns to the top state, so a later UserMessages element
                    // would start a new list whose messages go into the same mMessages.
                    if (localName.equals("UserMessages"))
                        mParseState = STATE_NONE;
                    break;
                // user message - create the user message object and add to list
                case STATE_USER_MESSAGE :
                    if (localName.equals("UserMessage")) {
                        // The body is the element's text as collected by the ServerHandler base,
                        // and each literal backslash-n pair becomes a real newline. For example,
                        // the four characters a, backslash, n, b become a, newline, b.
                        mCurrentMessage.setBody(currentValueString().replace("\\n","\n"));
                        // A message joins the list only when its end tag arrives, so a message cut
                        // off by a parse error is never added.
                        mMessages.add(mCurrentMessage);
                        mParseState = STATE_USER_MESSAGES;
                    }
                    break;
                case STATE_NONE :
                    break;
            }

            // call super
            super.endElement(uri, localName, name);
        }
    }
}
