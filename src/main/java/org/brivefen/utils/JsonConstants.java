/*
 * Pairs a constant's display text with its value; the one-argument form uses the text as the
 * value, and toString returns the text.
 */
package org.brivefen.utils;

final class JsonConstants implements AsonConstant {
    final String val;
    final Object value;

    JsonConstants(String val) {
        this.val=val;
        this.value=val;
    }
    JsonConstants(String val, Object value) {
        this.val=val;
        this.value=value;
    }
    @Override
    public String toString(){
        return val;
    }
    @Override
    public Object value(){
        return value;
    }    
}
