/*
 * Scans text for PHP-style variable names, HTML id attributes and HTML elements left open,
 * returning strings for completion lists. findVariablesIn stores its text in the input field, and
 * findVariables then reads that field, so the two depend on being called in that order.
 * findUnclosedTags and findIds take their text directly and use only local state. Each method
 * works with regular expressions and returns a new list.
 */
package org.pelvibex.keyboardpp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkupScanner {
    String input = "";

    /**
     * Matches "$" followed by a letter, underscore or character 0x7f to 0xff, then the rest of the
     * name. Group 1 is the name without the "$".
     */
    final Pattern variablePattern = Pattern.compile("\\$([a-zA-Z_\\x7f-\\xff][a-zA-Z0-9_\\x7f-\\xff]*)",Pattern.MULTILINE );

    public MarkupScanner() {

    }
    /**
     * The list starts with five superglobal prefixes and gains each new name in order of first
     * appearance; it is then reversed. For example, "$a $b $a" gives $b, $a, then the five fixed
     * entries ending with "$_SERVER['".
     */
    public ArrayList<String> findVariables(){

        Matcher matcher = variablePattern.matcher(input);
        ArrayList<String> vars = new ArrayList<>();
        vars.add("$_SERVER['");
        vars.add("$_COOKIE['");
        vars.add("$_SESSION['");
        vars.add("$_GET['");
        vars.add("$_POST['");

        while (matcher.find()){
            for(int i =1;i <=matcher.groupCount();i++){
                String var = "$"+matcher.group(i);
                if(vars.size() > 0){
                    try {
                        boolean found = false;
                        for (String v:vars){

                            // A name is skipped when it is listed already or as a superglobal
                            // entry, so "$_GET" is never added because "$_GET['" is listed.
                            if(v.equals(var) || v.equals(var+"['")){
                                found  = true;
                            }
                        }

                        if(!found){
                            vars.add(var);
                        }
                    }catch (Exception e){
                    }
                }else{
                    vars.add(var);
                }

            }
        }

        Collections.reverse(vars);
        return vars;

    }
    /**
     * Returns closing tags for opening tags without a closing match, walking both lists from the
     * end of the text. A tag is reported when it opens after the closed element it is compared
     * with, or once the closing list is exhausted; a tag inside a closed element is taken as
     * closed, so the pairing is by position, not nesting.
     */
    public ArrayList<String> findUnclosedTags(String input){
        // "\b" needs a word character right after "<", so closing tags such as "</p>" are not
        // taken as openers. The close pattern uses a backreference, and DOTALL lets an element
        // span lines. Its matches cannot overlap, so an element nested inside a matched pair is
        // not reported separately.
        Pattern openPattern = Pattern.compile("<(\\w*)\\b[^>]*>.*?",Pattern.MULTILINE );
        Pattern closePattern = Pattern.compile(".*?<(\\w*)\\b[^>]*>.*?[\r\n]*?<\\/\\1>",Pattern.MULTILINE | Pattern.DOTALL );


        Matcher openMatcher,closeMatcher;
        ArrayList<String> openTags = new ArrayList<>();
        ArrayList<String> closeTags = new ArrayList<>();
        ArrayList<Integer> openStarts = new ArrayList<>();
        ArrayList<Integer> closeEnds = new ArrayList<>();
        ArrayList<String> tagsToClose = new ArrayList<>();
        int closeIndex = 0;


        openMatcher = openPattern.matcher(input);
        closeMatcher = closePattern.matcher(input);

        while (openMatcher.find()){
            for(int i =1;i <=openMatcher.groupCount();i++){
                openTags.add(openMatcher.group(i));
                openStarts.add(openMatcher.start());
            }
        }

        while (closeMatcher.find()){
            for(int i =1;i <=closeMatcher.groupCount();i++){
                closeTags.add(closeMatcher.group(i));
                closeEnds.add(closeMatcher.end());
            }
        }
        // After reversing, index 0 is the last tag in the text in every list.
        Collections.reverse(openTags);
        Collections.reverse(closeTags);
        Collections.reverse(openStarts);
        Collections.reverse(closeEnds);

        // Example: "<div><p>hi</p>" gives openers p then div and closers p. The p pairs with p and
        // advances closeIndex. div then finds the closing list empty and yields "</div>".
        for(int i=0;i<openTags.size();i++){
            String tag = openTags.get(i);

            try{
                String closetag = closeTags.get(closeIndex);
                System.out.println("checking "+tag+" "+closetag);
                if(closetag.equals(tag)){
                    closeIndex++;
                }else if(openStarts.get(i) >= closeEnds.get(closeIndex)){
                    tagsToClose.add("</"+tag+">");
                }

            }catch (Exception e){
                tagsToClose.add("</"+tag+">");
            }


        }


        return  tagsToClose;


    }
    /**
     * Returns each double-quoted id value with "#" added, in text order, with duplicates kept; for
     * example, id="main" gives "#main". Hyphens are allowed anywhere in the value.
     */
    public ArrayList<String> findIds(String input){
        final Pattern idPattern = Pattern.compile(".*?id=\"([a-zA-Z_\\x7f-\\xff-][a-zA-Z0-9_\\x7f-\\xff-]*)\".*?",Pattern.MULTILINE );
        Matcher matcher = idPattern.matcher(input);

        ArrayList<String> ids = new ArrayList<>();
        while (matcher.find()){
            for(int i =1;i <=matcher.groupCount();i++){
                String id = matcher.group(i);
                Log.i("ContentValues", "BBBB "+"id  "+id);
                ids.add("#"+id);
            }
        }
        return ids;

    }

    /**
     * Sets the shared input field before calling findVariables, which reads it.
     */
    public ArrayList<String> findVariablesIn(String input){
        this.input = input;
        return  findVariables();
    }
}
