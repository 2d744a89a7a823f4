/*
 * Wires the home screen: the drawer's rows and the report buttons each start another screen, and
 * the photo button runs a camera capture whose file is then handed to ReportActivity. A drawer
 * row's position picks both its label in drawerItems and its target in DRAWER_SCREENS, so the two
 * must stay in the same order. The photo travels through the photoPath field: capturePhoto sets it
 * before the camera starts, and onActivityResult reads it when the camera returns. Location
 * permission is asked for once at creation, and its result is not used here.
 */
package gov.pp.fio.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import gov.pp.fio.R;
import gov.pp.fio.adapter.DrawerItemCustomAdapter;
import gov.pp.fio.utils.DataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: a button for each kind of report and for assistance, and a drawer that opens
 * the terms, the contacts, the about page and the language choice.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Distinct request codes keep permission results and activity results apart; only
     * CAMERA_REQUEST is matched, in onActivityResult.
     */
    private static final int REQUEST_PERMISSIONS = 10, REQUEST_LOCATION = 11, CAMERA_REQUEST = 100;
    /**
     * Indexed by drawer row position: row 0 opens TermsActivity and row 3 opens LanguageActivity,
     * in the same order as drawerItems in onCreate.
     */
    private static final Class<?>[] DRAWER_SCREENS = {TermsActivity.class, ContactsActivity.class,
            AboutPageActivity.class, LanguageActivity.class};
    DrawerLayout drawerLayout;
    /**
     * The camera writes to the URI it was given rather than returning the image, so the file's
     * path is kept here between capturePhoto and onActivityResult.
     */
    private String photoPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.drawer_layout);

        DataModel[] drawerItems = {
                new DataModel(R.drawable.ic_terms, getString(R.string.terms)),
                new DataModel(R.drawable.ic_contacts, getString(R.string.contacts)),
                new DataModel(R.drawable.ic_about, getString(R.string.about)),
                new DataModel(R.drawable.ic_language, getString(R.string.language))};
        ListView drawerList = findViewById(R.id.left_drawer);
        drawerList.setAdapter(new DrawerItemCustomAdapter(this, R.layout.list_view_item_row, drawerItems));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, DRAWER_SCREENS[position]);
                // Only the terms screen gets the "manual" extra, which sets a drawer visit apart
                // from the launch after the splash screen, whose intent has no extras.
                if (DRAWER_SCREENS[position] == TermsActivity.class) {
                    intent.putExtra("manual", true);
                }
                // Closing the drawer before starting the screen leaves it shut when the user comes
                // back here.
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(intent);
            }
        });
        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both permissions are needed to write the photo file; when either is missing,
                // this tap only asks for them and takes no photo.
                if (granted(REQUEST_PERMISSIONS, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    capturePhoto();
                }
            }
        });
        open(R.id.videoButton, VideoUploadActivity.class);
        open(R.id.voiceButton, AudioMainActivity.class);
        open(R.id.webButton, WebUploadActivity.class);
        open(R.id.assistButton, AssistActivity.class);
        // Reports carry the location only when the user lets the app have it.
        granted(REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Asks for those of the permissions not granted yet; true when all of them are granted. */
    private boolean granted(int requestCode, String... permissions) {
        // Collects just the missing permissions, so the user is not asked again for one already
        // granted.
        List<String> remainingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }
        if (!remainingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    remainingPermissions.toArray(new String[remainingPermissions.size()]), requestCode);
        }
        // True only when nothing was missing; once anything was requested it returns false, even
        // if the user grants it moments later.
        return remainingPermissions.isEmpty();
    }

    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });
    }

    private void capturePhoto() {
        // mkdirs also creates missing parent folders; its false result when the folder already
        // exists does no harm.
        File dir = new File(Environment.getExternalStorageDirectory().getPath(), "FIO_IncidentReporting/images");
        dir.mkdirs();
        // The current time in milliseconds names the file, e.g. 1500000000000.jpg, so one capture
        // doesn't overwrite another.
        File photo = new File(dir, System.currentTimeMillis() + ".jpg");
        photoPath = photo.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match the FileProvider the app declares for this folder.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", photo));
        // Lets the camera app write to the content URI it was handed.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture sends nothing on, and ReportActivity doesn't open.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            ArrayList<String> photos = new ArrayList<>();
            // ReportActivity takes a list under "photo", so the single path is wrapped in one.
            photos.add(photoPath);
            Intent report = new Intent(HomeActivity.this, ReportActivity.class);
            report.putStringArrayListExtra("photo", photos);
            startActivity(report);
        }
    }
}
