/*
 * Chooses a cell style by whether the display value is numeric, testing it with the report
 * engine's isnumber expression. It returns the style name together with a style element whose text
 * alignment matches: right for numbers, left otherwise.
 */
package com.ixrotor.appalone.impl;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.appalone.interfaces.ICustomCellStyle;

import org.jdom.Element;

public class DataTypeCellStyle
        implements ICustomCellStyle
{
    public Object setCustomStyle(String cellValue, String dispValue)
    {
        // Slot 0 holds the style name and slot 1 the alignment element.
        Object[] result = new Object[2];
        String styleName = "";
        boolean isNumber = false;
        try {
            // A value with quotes or backslashes is never a number and must not reach the expression text.
            if (dispValue != null && dispValue.indexOf('"') < 0 && dispValue.indexOf('\\') < 0) {
                Context con = new Context();
                Expression e = new Expression(con, "isnumber(\"" + dispValue + "\")");
                // The expression runs in a fresh Context, and only a result whose text is exactly
                // "true" counts as numeric.
                Object o = e.calculate(con, false);
                if (o != null)
                    isNumber = o.toString().equals("true");
            }
        }
        catch (Exception e) {
            // Any evaluation failure leaves isNumber false, so the value gets the non-numeric
            // style and left alignment.
            e.printStackTrace();
        }
        if (isNumber)
            styleName = "add_numbersn";
        else {
            styleName = "add_otherssn";
        }

        result[0] = styleName;
        result[1] = alignStyle(isNumber);
        return result;
    }

    private Element alignStyle(boolean flag)
    {
        Element e = new Element("style");
        if (flag)
            e.setAttribute("textAlign", "right");
        else {
            e.setAttribute("textAlign", "left");
        }
        return e;
    }
}
