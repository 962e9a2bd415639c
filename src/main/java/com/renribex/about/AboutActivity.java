package com.renribex.about;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ExpandableListView;

import com.renribex.about.util.AboutItem;
import com.renribex.about.util.AboutItemsAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A class for displaying an about page.  Will display an expandable ListView
 * with a set of groups, each group may have multiple items (children)
 * and each item may have its own text formatting.
 * The only required Field property is NAME and any additional children added
 * to a group item will be displayed as a 'child' item.
 * @see AboutItem
 * @see AboutItemsAdapter
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Interface to the ExpandableListView for retrieving the list
     * properties, like list item adapter, click listeners, etc...
    */
    private ExpandableListView aboutList;

    /**
     * Loads the Apache 2.0 license text from the raw resources.
     * @param input Name of the text source, used in the error log.
     * @return A string containing all of the license text, or an empty string on failure.
     */
    protected String loadText(String input) {
        InputStream raw = null;
        BufferedReader in = null;
        StringBuilder out = null;
        try {
            // The resource is fixed here; input only names the source in the error log, so every
            // call returns the same Apache 2.0 text.
            raw=getResources().openRawResource(R.raw.license_apache_2_0);
            in = new BufferedReader(new InputStreamReader(raw));
            out = new StringBuilder();

            String line;
            while ((line = in.readLine()) != null) {
                // readLine strips line terminators, so each line gets "\n" back; CRLF becomes LF,
                // and the result always ends with a newline, even for a single line.
                out.append(line).append("\n");
            }
            return out.toString();
        }   catch (IOException e) {
            Log.e(AboutActivity.class.getSimpleName(), "unable to load license text from " + input + ", reason:" + e.getMessage());
        } finally {
            // Closing the reader also closes the wrapped raw stream; a close failure is ignored
            // because the text is already built or the error already logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        //upon failure just return an empty string
        return "";
    }

    /**
     * Called when the activity is first created, constructs a single group
     * list item for the android license (apache 2.0), and then returns it
     * so that other info can be added (other than the default above).
     * @return A list of items to display for the activity, with formatting.
     */
    protected ArrayList<AboutItem> createAboutItems() {
        // Protected so a subclass can call this and append more groups to the returned list.
        ArrayList<AboutItem> ret = new ArrayList<>();

        //top level item is usually the license, or a version
        AboutItem license = new AboutItem(getText(R.string.about_license).toString());
        license.set(AboutItem.Field.TEXT_COLOR, Color.WHITE);

        //next add the text for the android license
        AboutItem androidLicense = new AboutItem(getText(R.string.about_android_license).toString());
        androidLicense.set(AboutItem.Field.TEXT_COLOR, Color.WHITE);
        androidLicense.set(AboutItem.Field.TYPE_FACE, Typeface.BOLD);
        // Must stay a float literal: the adapter casts TEXT_SCALE with (float), and a boxed Double
        // such as 1.1 would throw ClassCastException.
        androidLicense.set(AboutItem.Field.TEXT_SCALE, 1.1f);
        license.add(androidLicense);

        //finally attempt to load the license text and add it as well
        AboutItem androidLicenseText = new AboutItem(loadText(getText(R.string.about_android_license_text).toString()));
        // If loading failed this child is still added and shows an empty string.
        androidLicenseText.set(AboutItem.Field.TEXT_COLOR, Color.WHITE);
        license.add(androidLicenseText);

        //finally add the completed license item
        ret.add(license);

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, which finds nothing until the layout is set.
        setContentView(R.layout.activity_about);

        //setup the ListView to display app license, etc...
        aboutList = (ExpandableListView) findViewById(R.id.elvAboutList);
        // Built once per onCreate; groups appear on screen in list order.
        aboutList.setAdapter(new AboutItemsAdapter(this, createAboutItems()));
    }
}
