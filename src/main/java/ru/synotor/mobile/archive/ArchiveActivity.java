/*
 * Shows the archive for one serial number, passed in the "sn" extra, with a pager of archive pages
 * and a floating menu of actions. The share, save-to-file and print buttons check storage write
 * permission below API level R and request it with their own code if it is missing. Otherwise they
 * open StepperActivity with the serial, the "from"/"to" range and a mode string, and
 * onRequestPermissionsResult uses the same codes to resume the action once permission is granted.
 * The clear button deletes the serial's stored rows after confirmation and then closes the
 * activity.
 */
package ru.synotor.mobile.archive;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import ru.synotor.mobile.R;
import ru.synotor.mobile.archive.stepper.StepperActivity;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.TypefaceSpan;
import ru.synotor.mobile.utils.printing.BtPrinter;

import unnamed.ArchivePagerAdapter;

public class ArchiveActivity extends AppCompatActivity {

    // region inner components
    public ViewPager viewPager;
    /**
     * Built in onCreate with this activity passed in, then set on the view pager.
     */
    public ArchivePagerAdapter pagerAdapter;
    // endregion

    public FloatingActionMenu menu;

    public static FloatingActionMenu getMenu(ArchiveActivity activity){
        return activity.menu;
    }

    /**
     * These wrappers are called both by the menu buttons and by onRequestPermissionsResult, so an
     * action runs the same way whether permission was already held or was just granted.
     */
    public static void share(ArchiveActivity activity){
        activity.startShare();
    }

    public static void saveToFile(ArchiveActivity activity){
        activity.startFile();
    }

    public static void print(ArchiveActivity activity){
        activity.startPrint();
    }

    /**
     * Forwards the extras this activity was started with: "sn" as given, and the "from"/"to"
     * longs, which become 0 when absent. The mode string is the only difference from startShare
     * and startFile.
     */
    public final void startPrint(){
        Intent intent = new Intent(ArchiveActivity.this, StepperActivity.class);
        intent.putExtra("sn", getIntent().getStringExtra("sn"));
        intent.putExtra("from", getIntent().getLongExtra("from", 0L));
        intent.putExtra("to", getIntent().getLongExtra("to", 0L));
        intent.putExtra("mode", "print");
        startActivity(intent);
    }

    /**
     * Same extras as startPrint, with mode "share".
     */
    public final void startShare(){
        Intent intent = new Intent(ArchiveActivity.this, StepperActivity.class);
        intent.putExtra("sn", getIntent().getStringExtra("sn"));
        intent.putExtra("from", getIntent().getLongExtra("from", 0L));
        intent.putExtra("to", getIntent().getLongExtra("to", 0L));
        intent.putExtra("mode", "share");
        startActivity(intent);
    }

    /**
     * Same extras again, with mode "file".
     */
    public final void startFile(){
        Intent intent = new Intent(ArchiveActivity.this, StepperActivity.class);
        intent.putExtra("sn", getIntent().getStringExtra("sn"));
        intent.putExtra("from", getIntent().getLongExtra("from", 0L));
        intent.putExtra("to", getIntent().getLongExtra("to", 0L));
        intent.putExtra("mode", "file");
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // enable content transitions
        this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // The content transitions feature is requested before this call and before setContentView,
        // because a window feature cannot be requested once content has been added.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archive);

        // add toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set title with custom font
        SpannableString s = new SpannableString(getIntent().getStringExtra("sn"));
        // The typeface span covers the whole serial, from index 0 to its length. The serial comes
        // from the "sn" extra, so the activity has to be launched with it.
        s.setSpan(new TypefaceSpan(this, CustomFonts.getTypefaseForText(this)), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The support action bar exists at this point because the toolbar was installed just
        // above.
        getSupportActionBar().setTitle(s);

        TextView vrn = (TextView) findViewById(R.id.vrn);
        vrn.setTypeface(CustomFonts.getTypefaseForLogo(this));
        // The large label shows the same spannable serial, with the logo typeface set on the view.
        vrn.setText(s);

        pagerAdapter = new ArchivePagerAdapter(getSupportFragmentManager(), ArchiveActivity.this);

        // init viewpager
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Marking the tab strip as a decor view makes the pager keep it fixed and lay the pages
        // out around it, instead of treating it as a page.
        View titleStrip = findViewById(R.id.pagerTabStrip);
        ((ViewPager.LayoutParams) titleStrip.getLayoutParams()).isDecor = true;

        // Kept in a field so each menu button can close it through getMenu before acting.
        menu = (FloatingActionMenu) findViewById(R.id.menu);
        FloatingActionButton shareItem = (FloatingActionButton) findViewById(R.id.menu_item_share);
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu closes with animation first, so it is out of the way whether the action
                // starts now or after the permission prompt.
                ArchiveActivity.getMenu(ArchiveActivity.this).close(true);

                // check write permissions
                int permission = ContextCompat.checkSelfPermission(ArchiveActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Permission is requested only when it is missing and the device is below API
                // level R; from R on, sharing starts at once. For example, API 29 without the
                // grant asks with code 1, while API 30 shares straight away. Codes 1, 2 and 3 must
                // match the cases in onRequestPermissionsResult.
                if ((permission != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                    // permission denied => request it
                    ActivityCompat.requestPermissions(ArchiveActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                } else {
                    ArchiveActivity.share(ArchiveActivity.this);
                }
            }
        });
        FloatingActionButton fileItem = (FloatingActionButton) findViewById(R.id.menu_item_tofile);
        fileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArchiveActivity.getMenu(ArchiveActivity.this).close(true);

                // check write permissions
                int permission = ContextCompat.checkSelfPermission(ArchiveActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Same check as for sharing, but code 2 makes the result callback resume saving to
                // a file.
                if ((permission != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                    // permission denied => request it
                    ActivityCompat.requestPermissions(ArchiveActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                } else {
                    ArchiveActivity.saveToFile(ArchiveActivity.this);
                }

            }
        });

        // printer support
        final FloatingActionButton printItem = (FloatingActionButton) findViewById(R.id.menu_item_print);
        // Whether a printer exists is decided once, here. Without one, the print button is hidden
        // and gets no click listener, and this is not checked again on resume.
        if (!BtPrinter.hasPrinter()) {
            printItem.setVisibility(View.GONE);
        } else {
            printItem.setVisibility(View.VISIBLE);
            printItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArchiveActivity.getMenu(ArchiveActivity.this).close(true);

                    // check write permissions
                    int permission = ContextCompat.checkSelfPermission(ArchiveActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Code 3 routes the permission result back to printing.
                    if ((permission != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                        // permission denied => request it
                        ActivityCompat.requestPermissions(ArchiveActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    } else {
                        ArchiveActivity.print(ArchiveActivity.this);
                    }

                }
            });
        }

        final FloatingActionButton clearItem = (FloatingActionButton) findViewById(R.id.menu_item_clear);
        clearItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArchiveActivity.getMenu(ArchiveActivity.this).close(true);

                // ask about erase
                AlertDialog.Builder builder = new AlertDialog.Builder(ArchiveActivity.this);
                // Nothing is deleted unless the user confirms; the no button has no listener and
                // only dismisses the dialog.
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.archive_delete_warning)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // yes
                                try {
                                    DbOpenHelper db = DbOpenHelper.getInstance(ArchiveActivity.this);
                                    // The serial is bound as a query parameter, and every row of
                                    // the data table with that serial is removed.
                                    db.getDb().execSQL("DELETE FROM data WHERE sn=? ",
                                            new String[]{getIntent().getStringExtra("sn")});
                                    Toast.makeText(ArchiveActivity.this, R.string.archive_is_deleted, Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    // Any failure while getting the database or running the delete
                                    // shows the database error message instead.
                                    Toast.makeText(ArchiveActivity.this, R.string.db_error, Toast.LENGTH_SHORT).show();
                                }
                                // The activity closes whether the delete succeeded or failed.
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show();

            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Each request code resumes the action that asked for permission. Only the first result is
        // read because each request names one permission. A cancelled request gives an empty
        // array, so nothing runs and the user has to tap the button again.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ArchiveActivity.share(ArchiveActivity.this);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ArchiveActivity.saveToFile(ArchiveActivity.this);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ArchiveActivity.print(ArchiveActivity.this);
                }
                break;
            }

        }
    }

    /**
     * Adds nothing to the base behavior.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
