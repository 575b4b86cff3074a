package com.lorrafen.apps.agave.objects;

import android.content.Context;
import com.lorrafen.apps.agave.data.store.CustomNameDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.lib.callback.MessageListener;
import java.util.Locale;

/**
 * A Property bound to a Context, which is used for controller requests and the local alias store.
 */
public class IsyVariable extends Property {

    private final String logTag = "ISYVariable";
    private final Context context;

    public IsyVariable(Property variable, Context context) {
        super(variable);
        this.context = context;
    }

    /**
     * Sends the init value, scaled, to the controller's init path with getPrecision() decimals. For
     * example, precision 2 and init 1234 send "12.34". Success means the response contains "200". The
     * callback may be null.
     */
    public void initOnController(final ActionCallback callback) {
        try {
            RequestQueue rq = new RequestQueue(context, "/vars/init/" + getType() + "/" + getId()
                    + "/" + String.format(Locale.US, "%." + getPrecision() + "f", getScaledBaseValue()), new MessageListener() {
                @Override
                public void onMessage(String responseMessage) {
                    if (callback != null) {
                        if (responseMessage != null && responseMessage.contains("200")) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            });
            rq.start();
        } catch (NullPointerException npe) {
            AgaveLogger.debug(logTag, "Variable update failure");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }



    /**
     * Same as initOnController, but it sends the value to the set path.
     */
    public void setOnController(final ActionCallback callback) {
        try {
            AgaveLogger.info(logTag, "VALUR: " + getScaledValue());
            RequestQueue rq = new RequestQueue(context, "/vars/set/" + getType() + "/" + getId()
                    + "/" + String.format(Locale.US, "%." + getPrecision() + "f", getScaledValue()), new MessageListener() {
                @Override
                public void onMessage(String responseMessage) {
                    if (callback != null) {
                        if (responseMessage != null && responseMessage.contains("200")){
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            });
            rq.start();
        } catch (NullPointerException npe) {
            AgaveLogger.debug(logTag, "Variable update failure");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * The callback is invoked without a null check, so it must not be null.
     */
    public void save(ActionCallback callback) {
        CustomNameDataSource customNameDataSource = new CustomNameDataSource(this.context);
        // An alias equal to the name, or empty, means there is no custom name, so any stored alias
        // is removed.
        if (getAliasOrName().equals(getName()) || getAliasOrName().equals("")) {
            AgaveLogger.debug(logTag, "SAVE DELETE");
            customNameDataSource.deleteInfo(this);
        } else {
            // The stored alias is looked up by key, so each key gets an insert once and an update
            // after that.
            if (customNameDataSource.findNameByAddress(getKey()) == null) {
                customNameDataSource.insertInfo(this);
                AgaveLogger.debug(logTag, "SAVE INSERT");
            } else {
                customNameDataSource.updateInfo(this);
                AgaveLogger.debug(logTag, "SAVE UPDATE");
            }
        }
        callback.onSuccess();
    }

    /**
     * The value is stored as an integer times 10^precision. For example, precision 2 and 1234 give
     * 12.34.
     */
    public double getScaledValue() {
        if (getPrecision() > 0) {
            return getValue() / Math.pow(10, getPrecision());
        } else {
            return getValue();
        }
    }


    public double getScaledBaseValue() {
        if (getPrecision() > 0) {
            return getInitValue() / Math.pow(10, getPrecision());
        } else {
            return getInitValue();
        }
    }

    public boolean isValidFormat(String source, boolean permitUnformatted) {
        String checkExpression;
        // An empty source is always invalid. No pattern accepts a sign, so negative text never
        // matches.
        if (source.length() > 0) {
            if (getPrecision() > 0) {
                StringBuilder expression = new StringBuilder();
                // This pattern requires exactly getPrecision() digits after the point. For example,
                // precision 2 gives \d+\.\d\d.
                expression.append("\\d+\\.");
                for (int x = getPrecision(); x > 0; x--) {
                    expression.append("\\d");
                }
                checkExpression = expression.toString();
                // we will allow the expected formatted string, or an unformatted number when permitUnformatted is false
                if (source.matches(checkExpression) ||
                        (!permitUnformatted && (source.matches("\\d+\\.\\d+") || source.matches("\\d+")))){
                    return true;
                }
            } else {
                if (source.matches("\\d+")) {
                    return true;
                }
            }
        }
        return false;
    }

    public double toScaled(int value) {
        if (getPrecision() > 0) {
            return value / Math.pow(10, getPrecision());
        } else {
            return value;
        }
    }

    public String toControllerFormat(String source) {
        StringBuilder result = new StringBuilder(source);
        // Text already in the exact format only loses its point. For example, precision 2 turns
        // "12.34" into "1234".
        if (isValidFormat(result.toString(), true)) {
            result = new StringBuilder(result.toString().replace(".", ""));
        } else if (getPrecision() > 0) {
            int decimalCount;
            int offset = result.indexOf(".");
            result = new StringBuilder(result.toString().replace(".", ""));
            // Pads zeros up to getPrecision() fractional digits. At precision 2, "12.3" becomes "1230" and
            // "12" becomes "1200".
            decimalCount = getPrecision() - (offset > 0 ? (result.length() - offset) : 0);
            while (decimalCount > 0) {
                result.append("0");
                decimalCount--;
            }
        }
        return result.toString();
    }

    public void setBoolean(final boolean value, final ActionCallback callback) {
        // Stores 1 or 0 scaled by 10^precision. For example, precision 1 and true give 10.
        setValue((int)((double)(value ? 1 : 0) * Math.pow(10, getPrecision())));
       // The set step must succeed before the init value is changed and init is sent. A failure in
       // either step goes to the callback.
       setOnController(new ActionCallback() {
                @Override
                public void onSuccess() {
                    setInitValue((int)((double)(value ? 1 : 0) * Math.pow(10, getPrecision())));
                    initOnController(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }
}
