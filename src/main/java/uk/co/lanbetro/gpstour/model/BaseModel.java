/*
 * Base class for models, giving helpers to raise a parse error, show an error as a long Toast, and
 * convert colour strings to Android colour ints.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

public class BaseModel {

    public void throwJsonError(String what, String item) throws ModelException {
        // For what "Missing field" and item "config.json" the message is "Missing field whilst
        // reading/parsing config.json".
        String error = what + " whilst reading/parsing " + item;
        throw new ModelException(error);
    }

    public void showError(Context context, ModelException ex) {
        Toast.makeText(context, ex.getError(), Toast.LENGTH_LONG).show();
    }

    public int colorFromString(String color) {
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return Color.parseColor(color);
    }

    /**
     * Being a non-static inner class, an exception can only be created through an existing
     * BaseModel instance.
     */
    protected class ModelException extends Exception {
        private final String mError;

        public ModelException(String error) {
            mError = error;
        }

        public String getError() {
            return mError;
        }
    }
}
