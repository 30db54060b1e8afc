/*
 * Lists every saved snippet by its short code. Tapping a row opens it in SnippetFormActivity, and
 * a long press toggles it in or out of a selection that can be deleted as a batch. The screen can
 * also delete everything, search by prefix and export all rows as an SQL INSERT file. Item clicks
 * map a list position straight to the same index in snippets, so that field and the adapter are
 * rebuilt together in loadSnippets and on search submit. Exporting goes through a runtime
 * permission request whose answer arrives in onRequestPermissionsResult.
 */
package org.pelvibex.keyboardpp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SnippetActivity extends AppCompatActivity
  implements NavigationView.OnNavigationItemSelectedListener
{


    /**
     * Snippets behind the visible rows; row i shows snippets.get(i).getShortCode().
     */
    private List<Snippet> snippets;

    /**
     * Ids, not row positions, of long-pressed snippets awaiting deletion; emptied after each
     * delete.
     */
    private List<Integer> selectedIds;

    /**
     * Reads all snippets from DatabaseHelper and shows their short codes one row each, in list
     * order; an empty result gives an empty list.
     */
    private void loadSnippets(){
        final ListView listView = findViewById(R.id.snippet_list);
        this.snippets = DatabaseHelper.getInstance(getApplicationContext()).getAllSnippets();
        List<String> listContent=new ArrayList<String>();
        if(!this.snippets.isEmpty()){
            for(int i = 0; i < snippets.size(); i++){
                listContent.add(snippets.get(i).getShortCode());
            }
        }  
        ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(),
             R.layout.list_layout, listContent);

        listView.setAdapter(adapter);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        // Each branch starts an activity or shows a toast, and the drawer is closed afterwards in
        // every case; nav_manage_snippet opens another copy of this screen.
        int i = menuItem.getItemId();
        if (i == R.id.nav_home) {
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }else if(i == R.id.nav_settings){
            Toast.makeText(getApplicationContext(), "Coming soon!",Toast.LENGTH_SHORT).show();
        }else if (i == R.id.nav_manage_snippet) {
            intent = new Intent(this, SnippetActivity.class);
            startActivity(intent);
        } 
        ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * "No" only dismisses the dialog, while "Yes" removes all snippets, clears the selection and
     * reloads the list.
     */
    public void confirmDeleteAll(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SnippetActivity.this,R.style.DialogeTheme);
        builder.setMessage("Confirm delete");
        builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DatabaseHelper.getInstance(getApplicationContext()).deleteAllSnippets();
                Toast.makeText(getApplicationContext(), "All snippets deleted successfully.",Toast.LENGTH_SHORT).show();
                selectedIds=new ArrayList<>();
                loadSnippets();
            }
        });
        builder.create().show();
    }

    // Doubles single quotes so a value can sit inside an SQL string literal.
    private static String escapeSql(Object value){
        // String.valueOf turns a null field into the text null, so such a field is written as
        // 'null'. Example: it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    public void exportSnippets(){
        // The file goes to snippets.sql at the root of external storage.
        String filepath=Environment.getExternalStorageDirectory().getPath()+"/snippets.sql";
        // Reloads from the database, so the export covers every snippet and not only the rows a
        // search left on screen.
        this.snippets = DatabaseHelper.getInstance(getApplicationContext()).getAllSnippets();
        String content = "INSERT INTO `snippet` (`id`, `short_code`, `suggestion`, `expanded_text`, `type`, `hit`) VALUES\n";
        // Builds one multi-row INSERT, with each snippet adding a tuple followed by "),\n", or by
        // ");\n" for the last one. Example: id 3, short code it's and 5 hits give a row that
        // starts (3,'it''s', and ends ,5). With no snippets, only the header line is written.
        for(int i=0;i<this.snippets.size();i++){
            Snippet snippet = this.snippets.get(i);
            content += "("+snippet.getId()+",'"+escapeSql(snippet.getShortCode())+"','"+escapeSql(snippet.getSuggestion())+"','"+escapeSql(snippet.getExpandedText())+"','"+escapeSql(snippet.getType())+"',"+snippet.getHits()+(i < this.snippets.size()-1 ? "),\n" : ");\n");
        }
        // The file is written afresh, so it holds only this export's INSERT.
        try (FileOutputStream fOut = new FileOutputStream(new File(filepath),false)) {
            fOut.write(content.getBytes());
            fOut.close();
            // LENGTH_INDEFINITE keeps the message up until it is dismissed; a failure shows the
            // exception text the same way.
            Snackbar.make(findViewById(R.id.snippet_list), "Exported to "+filepath, Snackbar.LENGTH_INDEFINITE).show();
        } catch (Exception e) {
            Log.i("SnippetListActivity", "BBBB " + e.getMessage());
            Snackbar.make(findViewById(R.id.snippet_list), "Export failed: "+e.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
        }

    }
    /**
     * Asks for write access if it is not granted yet, and exports only once it is. The result
     * comes back to onRequestPermissionsResult under PERMISSION_EXPORT.
     */
    public void checkPermissionAndExport(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_EXPORT);
        }else{
            exportSnippets();
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snippet);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The floating button opens the form with snippet_id 0, which the form treats as a new
        // snippet.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SnippetActivity.this,SnippetFormActivity.class);
                    intent.putExtra("snippet_id", 0);
                    startActivity(intent);
                }
            }); 
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle =  new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        this.selectedIds=new ArrayList<>();
        try {
            DatabaseHelper.getInstance(getApplicationContext());
            final ListView listView = findViewById(R.id.snippet_list);
            // A long press adds the snippet's id, checks the row and darkens it, or undoes all
            // three when the id is already selected.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        int snippetId = snippets.get(position).getId();
                        if(SnippetActivity.this.selectedIds.contains(snippetId)){
                            // The index comes from indexOf because passing the int id to remove
                            // would call remove(int index) and drop the wrong entry.
                            SnippetActivity.this.selectedIds.remove(SnippetActivity.this.selectedIds.indexOf(snippetId));
                            view.setBackgroundColor(Color.parseColor("#f5f5f5"));
                            listView.setItemChecked(position, false);
                        }else{
                            SnippetActivity.this.selectedIds.add(snippetId);
                            listView.setItemChecked(position, true);
                            view.setBackgroundColor(Color.parseColor("#999999"));
                        }
                        return true;
                    }
                }); 
            // The click listeners read snippets when a row is touched, so they follow whichever
            // list was loaded last, full or filtered.
            this.loadSnippets();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        int snippetId = snippets.get(position).getId();
                        Intent intent = new Intent(SnippetActivity.this,SnippetFormActivity.class);
                        intent.putExtra("snippet_id", snippetId);
                        startActivity(intent);
                    }
                }); 
            SearchView searchField = findViewById(R.id.search_field);
            searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                @Override
                public boolean onQueryTextChange(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                   DatabaseHelper _databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
                   List<String> listContent=new ArrayList<String>();
                   // An empty query leaves the current list as it is; otherwise snippets and the
                   // adapter are both replaced with the prefix matches. Returning false lets the
                   // SearchView run its default submit handling.
                   if(query.length()>0){
                       snippets = _databaseHelper.findSnippetsByPrefix(query);
                       if(!snippets.isEmpty()){
                           for(int i=0;i<snippets.size();i++){
                               listContent.add(snippets.get(i).getShortCode());
                           }
                       } 
                       ListAdapter _adapter = new ArrayAdapter<String>(getApplicationContext(),
                                    R.layout.list_layout, listContent);
                       listView.setAdapter(_adapter);
                   }
                   return false;
                }
            });
            searchField.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search restores the full list.
                        loadSnippets();
                        return true;
                    }
            });
        } catch (Exception e) {
            // Any exception thrown while wiring up the list shows its message in a long toast.
            Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.snippet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // Deleting needs at least one long-pressed snippet; otherwise a toast explains how to
            // select one.
            if(this.selectedIds.size()>0){
                AlertDialog.Builder builder = new AlertDialog.Builder(SnippetActivity.this,R.style.DialogeTheme);
                builder.setMessage("Confirm delete");
                builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Each selected id is deleted in turn; the count is shown before the
                        // selection is cleared and the list reloaded.
                        for(int i=0;i<selectedIds.size();i++){
                            DatabaseHelper.getInstance(getApplicationContext()).deleteSnippet(selectedIds.get(i));
                        }
                        Toast.makeText(getApplicationContext(), Integer.toString(selectedIds.size())+" snippets deleted successfully.",Toast.LENGTH_SHORT).show();
                        selectedIds=new ArrayList<>();
                        loadSnippets();
                    }
                });
                builder.create().show();
            }else{
                Toast.makeText(getApplicationContext(), "Press and hold to select snippet first.",Toast.LENGTH_SHORT).show();
            }
            // Only the delete branch returns directly; the other actions fall through to super.
            return true;
        }else if (id == R.id.action_emply) {
            confirmDeleteAll();
        }else if (id == R.id.action_export) {
            checkPermissionAndExport();
        } else if (id == R.id.action_import) {
            importSnippets();
        } 

        return super.onOptionsItemSelected(item);
    }
    /**
     * Request code linking the export permission request to its result.
     */
    final int PERMISSION_EXPORT=1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_EXPORT: {
                // Only the first grant result is checked, and an empty array counts as a refusal.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportSnippets();
                } else {
                    Snackbar.make(findViewById(R.id.snippet_list), "You must give permission to export", Snackbar.LENGTH_INDEFINITE).show();
                }
                return;
            }
        }
    }
    public void importSnippets(){
        // Gets the helper and reloads the list from the database.
        DatabaseHelper.getInstance(getApplicationContext());
        this.loadSnippets();
    }
}
