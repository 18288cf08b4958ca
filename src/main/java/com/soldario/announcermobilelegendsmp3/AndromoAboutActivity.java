package com.soldario.announcermobilelegendsmp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the content view
        setContentView(R.layout.about_layout);

        // Set up the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to become the support action bar before getSupportActionBar is called;
        // otherwise that call can return null and the action bar setup below is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure the action bar and its title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hides the app icon but shows the up arrow, which reports android.R.id.home when
            // tapped.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Show the app version
        TextView appVersionTextView = (TextView)findViewById(R.id.app_version);
        // The version string resource is passed through Html.fromHtml, so any markup in it is
        // rendered; the version name is read at runtime from VersionInfo.
        if (appVersionTextView != null)
            appVersionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));

        TextView appDeveloperTextView = (TextView)findViewById(R.id.app_developer);
        if (appDeveloperTextView != null) {
            // The name is wrapped in bold tags and passed through fromHtml so it appears bold
            // inside the formatted sentence. The view is then made visible explicitly, so it does
            // not depend on the layout's default visibility.
            appDeveloperTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Sample Studio" + "</b>")));
            appDeveloperTextView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionTextView = (TextView)findViewById(R.id.build_version);
        if (buildVersionTextView != null) {
            // Plain setText, so unlike the version and developer lines, any markup in this string
            // is not interpreted.
            buildVersionTextView.setText(getString(R.string.about_dialog_build_version, "5.1.2" + "/" + "460"));
        }

        TextView copyrightTextView = (TextView)findViewById(R.id.copyright);
        if (copyrightTextView != null)
            copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2018"));

        View analyticsNotice = findViewById(R.id.analytics_notice);
        // Checked once at creation, so a later change to the analytics state is shown only when
        // the activity is created again.
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(AnalyticsManager.isEnabled() ? View.VISIBLE : View.GONE);

        View separator = findViewById(R.id.about_separator);
        // The separator is forced visible, while the three views that follow and the custom text
        // are all hidden.
        if (separator != null)
            separator.setVisibility(View.VISIBLE);

        View aboutAndromoView = findViewById(R.id.about_andromo);
        if (aboutAndromoView != null)
            aboutAndromoView.setVisibility(View.GONE);

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);

        TextView customTextTextView = (TextView)findViewById(R.id.custom_text);
        if (customTextTextView != null) {
            customTextTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // After finishing, super is still called and its result is returned, so the up arrow
            // is not reported as consumed here.
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds the screen name; the result is not used
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
