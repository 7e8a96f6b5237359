/*
 * Shows the help layout as a screen of its own.
 */
package ru.eldario.onlinerplauncher;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Помощь для старых экранов установки, тот же текст, что и в HelpFragment
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_help);
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to follow finish so that the two slide animations replace
        // the default closing transition.
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_in_top);
    }
}
