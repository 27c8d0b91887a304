/*
 * Runs a value through the chain of FormatStep parts. The first step formats either an item, in
 * MODE_ITEM, or a value, in MODE_VALUE, using firstPart and secondPart evaluated in the context.
 * Each later step reformats the text returned by the step before it. With no parts the result is
 * the empty string.
 */
package TelmeTec;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////
//
// ValueFormatter
//
// Formats an item or a value by running it through a chain of
// formatter steps.
//
/////////////////////////////////////////////////////////////////////////
class ValueFormatter {
    static final int MODE_ITEM = 0;
    static final int MODE_VALUE = 1;
    Expression firstPart;
    Expression secondPart;
    int mode = MODE_ITEM;
    Vector parts = new Vector();

    public String format(ExecutionContext ec, PathNode element) throws
            TransformException {
        String result = "";

        for (int i = 0; i < this.parts.size(); i++) {
            FormatStep part = (FormatStep) (this.parts.elementAt(i));
            // Only step 0 looks at firstPart, secondPart and mode.
            if (i == 0) {
                // The first step works on the item or value; later steps on the result.
                String items = (this.firstPart == null) ? null : this.firstPart.evaluate(ec);
                if (this.mode == MODE_ITEM) {
                    Object items2 = null;
                    // 2 is the default passed to formatItem; it becomes 4 only when firstPart's
                    // value starts with '@'.
                    int storeType = 2;
                    boolean hideItem = false;
                    DataItem ii;
                    // With no secondPart, the current item is used and hidden. A firstPart value
                    // such as "@name" switches to the _feeds system item and passes "name" with
                    // storeType 4.
                    if (this.secondPart == null) {
                        hideItem = true;
                        ii = ec.getCurrentItem();

                        if (items != null && items.length() > 0 &&
                                items.charAt(0) == '@') {
                            storeType = 4;
                            ii = ec.getSystemItem("_feeds");
                        }
                    } else {
                        // An item name starting with '_' is hidden. secondPart is evaluated again
                        // at each use.
                        if (this.secondPart.evaluate(ec).startsWith("_")) {
                            hideItem = true;
                        }
                        ii = ec.findItem(this.secondPart.evaluate(ec));

                        // A named item that can't be found stops formatting with a ParseException
                        // naming it.
                        if (ii == null) {
                            throw (new
                                    ParseException("rsb:format",
                                    "Item " + this.secondPart.evaluate(ec) +
                                    " specified in the formatter, does "
                                    +
                                    "not exist.",
                                    element));
                        }
                    }

                    // storeType is 4 only after items was checked as non-null and starting with
                    // '@', so substring(1) always has a string to cut.
                    if (storeType == 4) {
                        result = part.formatItem(ec, ii, hideItem,
                                items.substring(1), storeType);
                    } else {
                        result = part.formatItem(ec, ii, hideItem,
                                items, storeType);
                    }
                } else if (this.mode == MODE_VALUE) {
                    // In value mode, a missing secondPart passes a null item value to formatValue.
                    String itemValue = null;
                    if (this.secondPart != null) {
                        itemValue = this.secondPart.evaluate(ec);
                    }

                    result = part.formatValue(ec, itemValue, items);
                }
            } else {
                // A null from an earlier step is turned into an empty string before the next step
                // receives it.
                if (result == null) {
                    result = "";
                }
                result = part.formatText(ec, result);
            }
        }

        return (result);
    }
}
