/*
 * Edits one snippet's short code and expanded text, or creates a new one. The snippet_id extra
 * picks the mode: a value above 0 loads that snippet into the fields, while 0 or a missing extra
 * leaves them empty and hides the delete button. Saving updates or inserts by that id. Both save
 * and delete then open SnippetActivity, whose onCreate reloads the list.
 */
package org.pelvibex.keyboardpp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SnippetFormActivity extends AppCompatActivity
{
    private int snippetId=0;

    public void deleteSnippet(View v){
        try{
            DatabaseHelper _databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            // Deletes by the id received at start; a failure shows its message and the form stays
            // open.
            _databaseHelper.deleteSnippet(this.snippetId);
            Intent intent = new Intent(SnippetFormActivity.this,SnippetActivity.class);
            startActivity(intent);
            Toast.makeText(getApplicationContext(),"Snippet successfully deleted.",Toast.LENGTH_LONG).show();
        }catch(Exception e){
            Toast.makeText(getApplicationContext(),"Failed to delete. "+e.getMessage() ,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snippet_form);
        Bundle extras = this.getIntent().getExtras();
        // With no extras, snippetId stays 0 and the delete button is hidden.
        if(extras !=null){
            try{
                // getInt returns 0 when the key is absent, which keeps the form in new-snippet
                // mode.
                this.snippetId=extras.getInt("snippet_id");
                if(snippetId>0){
                    DatabaseHelper _databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
                    _databaseHelper.getReadableDatabase();
                    Snippet snippet = _databaseHelper.getSnippetById(snippetId);
                    // When no snippet is found, the fields stay empty but snippetId keeps its
                    // value, so saving would update that id.
                    if(snippet!=null){
                        TextView shortCode = findViewById(R.id.short_code);
                        EditText expandedText = findViewById(R.id.expanded_text);
                        shortCode.setText(snippet.getShortCode());
                        expandedText.setText(snippet.getExpandedText());
                    }
                }
            }catch(Exception e){
                
            }
        }
        if(snippetId<=0){
            Button deleteButton = findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public void saveSnippet(View v){
        // Any failure shows its message in a toast and keeps the form open instead of returning to
        // the list.
        try{
            TextView shortCode = findViewById(R.id.short_code);
            EditText expandedText = findViewById(R.id.expanded_text);
            String _shortCode =shortCode.getText().toString();
            String _expandedText =expandedText.getText().toString() ;
            DatabaseHelper _databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            _databaseHelper.getReadableDatabase();
            // Built from the current field text; the short code fills both the second and third
            // constructor arguments, and the last argument is 0.
            Snippet snippet=new Snippet(this.snippetId, _shortCode, _shortCode,_expandedText, 0);
            // An id above 0 updates the existing row; otherwise a new row is inserted.
            if(snippet.getId()>0){
                _databaseHelper.updateSnippet(snippet);
            }else{
                _databaseHelper.insertSnippet(snippet);
            }
            Intent intent = new Intent(this,SnippetActivity.class);
            startActivity(intent);
        }catch(Exception e){
            Toast.makeText(getApplicationContext(),e.getMessage() ,Toast.LENGTH_LONG).show();
        }
    }
}
