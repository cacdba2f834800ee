package com.valtaria.iu;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valtaria.R;

/**
 * Screens whose layout has R.id.toolbar, which becomes their action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && usaToolbarComoActionBar())
            setSupportActionBar(toolbar);
    }

    /**
     * The action bar's Up closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen whose fragments fill the toolbar's menu themselves answers false: as action bar, its
     * menu would be rebuilt from the activity and lose their items.
     */
    protected boolean usaToolbarComoActionBar() {
        return true;
    }
}
