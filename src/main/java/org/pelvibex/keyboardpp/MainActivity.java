/*
 * The home screen runs ImportTask on every onCreate. The task calls DatabaseHelper.importWordList
 * on a background thread and passes itself in, so the import can report percentages through
 * publishPercent. Those percentages reach onProgressUpdate on the main thread, and the returned
 * message replaces the status at the end. openSnippets and clearClipboard take a View and are
 * reached from the screen's buttons.
 */
package org.pelvibex.keyboardpp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Home screen: imports the word list on each start and leads to the snippet manager.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both views are bound in onCreate before the task starts, because the task's main-thread
     * callbacks write to them.
     */
    private ProgressBar progressBar;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.import_progress);
        status = findViewById(R.id.import_status);
        new ImportTask().execute();
    }

    public void openSnippets(View v) {
        startActivity(new Intent(this, SnippetActivity.class));
    }

    public void clearClipboard(View v) {
        // The returned count goes into the toast; for example, two stored entries give "2
        // clipboard entries cleared.".
        int removed = DatabaseHelper.getInstance(getApplicationContext()).clearClipboard();
        Toast.makeText(getApplicationContext(), removed + " clipboard entries cleared.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the tables and fills the word table off the main thread, showing its progress.
     */
    class ImportTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            return DatabaseHelper.getInstance(getApplicationContext()).importWordList(this);
        }

        /**
         * publishProgress is protected, so this wrapper is how DatabaseHelper reports progress.
         * Each call arrives later in onProgressUpdate on the main thread.
         */
        void publishPercent(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            progressBar.setProgress(percent[0]);
            status.setText("Importing words: " + percent[0] + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            // Sets the bar to 100 whatever percentage was reported last.
            progressBar.setProgress(100);
            status.setText(result);
        }
    }
}
