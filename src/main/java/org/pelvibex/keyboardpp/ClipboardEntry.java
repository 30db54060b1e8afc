/*
 * Holds one clipboard text for reading back through getText; the id argument is not kept.
 */
package org.pelvibex.keyboardpp;

public class ClipboardEntry {
    private String text;
    public ClipboardEntry(int id,String text){
        this.text=text;
    }
    public String getText(){
        return text;
    }


}
