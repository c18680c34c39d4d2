/*
 * Launches the activity through Host and lays out its RecyclerView at 480 by 800 so rows exist. It
 * then prints the toolbar title, the title of each row that was laid out, and the resource names
 * of the player buttons that are currently VISIBLE.
 */
package com.selvavel.doaa_zawaj;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches Audio39904 on the Robolectric host and prints what the screen shows.
 * Run it with `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Audio39904 activity = new Host().launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // RecyclerView creates child rows only during layout, so getChildCount() below counts just
        // the rows that fit in these 800 pixels, not the whole playlist.
        list.layout(0, 0, 480, 800);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        String shown = "";
        // getResourceEntryName turns each id into its XML name, such as "play", so the output
        // reads as a list of button names.
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            if (activity.findViewById(id).getVisibility() == View.VISIBLE)
                shown += " " + activity.getResources().getResourceEntryName(id);
        System.out.println("Buttons shown:" + shown);
    }
}
