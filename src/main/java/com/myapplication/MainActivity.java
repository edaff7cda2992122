/*
 * Shows ringtone categories fetched by GetCategoriesTask. With one category it opens that
 * category's ringtone list at once. With several it shows a two-column grid, and a tap selects a
 * category and slides the list container in over the grid. The chosen category, the category list
 * and whether the list is showing live in Constants, which init, the task listener, itemClick,
 * setListView and onBackPressed all read or write. setData interleaves native ad slots into mData,
 * and the CMS callbacks later swap those slots between ad items and empty placeholders. Permission
 * and settings results route back into the list adapter's pending set-ringtone, download or
 * asset-load action.
 */
package com.myapplication;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.myapplication.adapters.AdapterWithNative;
import com.myapplication.adapters.GridAdapter;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManagerNEW;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.SaveAsHelper;
import com.myapplication.helpers.download.GetCategoriesTask;
import com.myapplication.models.Ringtone;

import java.util.ArrayList;

public class MainActivity extends MasterActivity implements GridAdapter.ItemClick {

    private ImageView back;
    private RecyclerView gridLayout;
    private RecyclerView listLayout;
    private RelativeLayout secondScreenContainer;
    private RelativeLayout header;
    private ProgressBar progressBar;
    Bitmap bmpForBackground;
    MyListAdapter listAdapter;
    GridAdapter gridAdapter;
    /**
     * Indices in mData reserved for native ads, rebuilt by setData; removeNativeAds and
     * nativeAvaiableForActionID write to these same indices.
     */
    ArrayList<Integer> nativePositions = new ArrayList<>();
    /**
     * Rows shown by the list adapter: Ringtone objects mixed with NativeAdItem or EmptyItem
     * placeholders at the indices held in nativePositions.
     */
    ArrayList<Object> mData = new ArrayList<>();
    TextView privacyPolicyTextView;
    /**
     * Built by setTaskListener and handed to GetCategoriesTask, so it must be assigned before the
     * task is created.
     */
    GetCategoriesTask.OnTaskCompletedListener taskListener;

    /**
     * Looks up the views used by the rest of the activity, including the inherited adView; it has
     * to run after setContentView, or the lookups find nothing.
     */
    private void findViews() {
        adView = findViewById(R.id.adView);
        gridLayout = findViewById(R.id.gridLayout);
        secondScreenContainer = findViewById(R.id.secondScreenContainer);
        header = findViewById(R.id.header);
        back = findViewById(R.id.back);
        listLayout = findViewById(R.id.listLayout);
        progressBar = findViewById(R.id.progressBar);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViews();
        // init follows findViews because it sets the image and click listener on back.
        init();

        privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty privacyURL string turns the link into a no-op; any exception from
                // launching the viewer, such as no app handling the URI, is ignored, so the tap
                // just does nothing.
                String url = getString(R.string.privacyURL);
                if (url.length() > 0) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                    }

                }
            }
        });

    }

    /**
     * Shared OK handler for the configuration warning dialogs: pressing the neutral button closes
     * the activity.
     */
    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_NEUTRAL) {
                MainActivity.this.finish();
            }
        }
    };

    /**
     * With multiCategory on and more than one category, wires the back button to stop playback and
     * slide the list away. With multiCategory off, an empty categoryName raises a warning dialog
     * unless CMSHelperFunctions reports an install from Google Play.
     */
    private void init() {
        if (getResources().getBoolean(R.bool.multiCategory)) {
            if (Constants.getInstance().categories.size() > 1) {
                back.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicController.getInstance(MainActivity.this).stop();
                        animate(false);
                    }
                });
            }
        } else {
            if (getString(R.string.categoryName).equals("") && !CMSHelperFunctions.checkFromGooglePlay(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Ako je multicategory na no, categoryName ne sme da bude prazno")
                        .setNeutralButton("OK", dialogClickListener).show();
            }
        }
        // Reset first so a recreated activity does not append the names twice; the loop then joins
        // lowercased names, each followed by a semicolon, e.g. "Pop" and "Rock" give "pop;rock;",
        // and skips null names.
        Constants.categoriesUrl = "";
        for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
            if (Constants.getInstance().categories.get(i).nameCategory != null) {
                Constants.categoriesUrl += Constants.getInstance().categories.get(i).nameCategory.toLowerCase() + ";";
            }
        }


        LoadingManagerNEW.getInstance().onCreate(this);
    }

    @Override
    protected void onFirstInit() {
        downloadFromWeb();
    }


    /**
     * Builds the request URL from the url_custom_categories string plus the category list made in
     * init, so init must have run first. executeOnExecutor with the thread pool lets the task run
     * in parallel instead of queuing behind other AsyncTasks on the default serial executor.
     */
    private void downloadFromWeb() {
        setTaskListener();
        Constants.URL = getString(R.string.url_custom_categories) + Constants.categoriesUrl;
        new GetCategoriesTask(getApplicationContext(), Constants.URL, taskListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setTaskListener() {
        // The success flag is not read; the screen is chosen only by how many categories the task
        // left in Constants.
        taskListener = new GetCategoriesTask.OnTaskCompletedListener() {
            @Override
            public void onTaskCompleted(Boolean success) {

                switch (Constants.getInstance().categories.size()) {
                    // No categories: warn, unless installed from Google Play, and set up neither
                    // list.
                    case 0:
                        if (!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage("Nemate ni jednu kategoriju u settings.xml").setNeutralButton("OK", dialogClickListener).show();
                        }
                        break;
                    // One category: skip the grid, select index 0, show its list straight away and
                    // mark it displayed, so onBackPressed takes the exit path.
                    case 1:
                        gridLayout.setVisibility(View.INVISIBLE);
                        listLayout.setVisibility(View.VISIBLE);
                        Constants.SELECTED_CATEGORY_POSITION = 0;
                        secondScreenContainer.setVisibility(View.VISIBLE);
                        header.setBackgroundResource(getResources().getIdentifier("header", "drawable", getPackageName()));
                        setListView();
                        Constants.isListDisplayed = true;
                        break;
                    // Two or more: a two-column grid of categories that calls back into itemClick;
                    // the list stays hidden until a tap slides it in.
                    default:
                        gridLayout.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
                        gridAdapter = new GridAdapter(MainActivity.this);
                        gridAdapter.setItemClick(MainActivity.this);
                        gridLayout.setHasFixedSize(true);
                        gridLayout.setAdapter(gridAdapter);
                        back.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.INVISIBLE);
                        break;
                }
                // Runs after every branch, so the spinner also goes away when no categories came
                // back.
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Remembers the tapped category and picks its header drawable. The first try is by 1-based
     * position, e.g. position 0 looks for category_1_header; getIdentifier returns 0 when that is
     * missing, so it falls back to the lowercased display name, e.g. "Pop" gives
     * category_pop_header. The list only slides in when the category has ringtones; for an empty
     * one setListView shows its dialog instead.
     */
    @Override
    public void itemClick(int position) {

        Constants.SELECTED_CATEGORY_POSITION = position;
        int imgID = getResources().getIdentifier("category_" + (position + 1) + "_header", "drawable", getPackageName());
        if (imgID == 0) {
            String name = Constants.getInstance().categories.get(position).displayNameCategory;
            if (name != null) {
                imgID = getResources().getIdentifier("category_" + name.toLowerCase() + "_header", "drawable", getPackageName());
            }
        }
        header.setBackgroundResource(imgID);

        setListView();
        if (calculateNumberOfElementsInList() > 0) {
            animate(true);
        }
    }

    /**
     * Rebuilds mData for the selected category; both lists are cleared first so repeated category
     * taps don't pile up rows or slots.
     */
    private void setData() {
        nativePositions.clear();
        mData.clear();

        int dataCount = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();

        // one native ad slot for every block of 11 ringtones
        for (int i = 0; i < dataCount; i++) {
            // A slot is reserved for each ringtone index that is a multiple of 11, and it is
            // placed two rows after that index when that row is inside the list. For example, 25
            // ringtones give i = 0, 11 and 22, so the slots are at positions 2, 13 and 24 of a
            // 28-item list; a single ringtone gets no slot.
            if (i % 11 == 0 && i + 2 <= dataCount + nativePositions.size()) {
                nativePositions.add(i + 2);
            }
        }
        // indx walks the ringtones while i walks the combined list, so each ad slot shifts later
        // ringtones by one; with 25 ringtones position 2 is an ad and position 3 holds ringtone 2.
        // Each slot starts out holding a NativeAdItem, which nativeAdAdded relies on.
        int indx = 0;
        for (int i = 0; i < (dataCount + nativePositions.size()); i++) {
            if (nativePositions.contains(i)) {
                mData.add(new AdapterWithNative.NativeAdItem());
            } else {
                mData.add(Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.get(indx));
                indx++;
            }
        }
    }

    /**
     * Builds a fresh adapter for the selected category and places the list container between the
     * ad banner and the privacy link, sized like the grid. setHeader runs before the adapter is
     * attached, and setData refills mData after mData has been handed to the adapter.
     */
    public void setListView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                gridLayout.getLayoutParams().width,
                gridLayout.getLayoutParams().height);
        params.addRule(RelativeLayout.BELOW, R.id.adView);
        params.addRule(RelativeLayout.ABOVE, R.id.privacyPolicyTextView);

        if (calculateNumberOfElementsInList() > 0) {
            AdapterWithNative.NativeAdSettings settings = new AdapterWithNative.NativeAdSettings();
            settings.setBgdColor(ContextCompat.getColor(MainActivity.this, R.color.nativeAdBgdColor));
            settings.setTitleColor(ContextCompat.getColor(MainActivity.this, R.color.nativeAdTitleColor));
            settings.setCtaTextColor(ContextCompat.getColor(MainActivity.this, R.color.nativeAdCtaTextColor));
            settings.setCtaBgdColor(ContextCompat.getColor(MainActivity.this, R.color.nativeAdCtaBgdColor));
            settings.setRadius(getResources().getBoolean(R.bool.nativeAdCtaRadius));
            settings.setStroke(getResources().getBoolean(R.bool.nativeAdCtaStroke));
            settings.setCtaStrokeColor(ContextCompat.getColor(MainActivity.this, R.color.nativeAdCtaStrokeColor));
            listAdapter = new MyListAdapter(MainActivity.this, mData, settings, false);
            setHeader();

            listLayout.setAdapter(listAdapter);
            listLayout.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false));
            listLayout.setHasFixedSize(false);
            ((SimpleItemAnimator) listLayout.getItemAnimator()).setSupportsChangeAnimations(false);
            secondScreenContainer.setLayoutParams(params);
            secondScreenContainer.requestLayout();
            setData();
        } else {
            if (!isNetworkConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.no_network)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            } else if (!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Nesto nije u redu, nije povukao ni jednu pesmu").setNeutralButton("OK", dialogClickListener).show();
            }
        }
    }

    /**
     * True when the system reports any active network; it does not test whether that network
     * actually reaches the server.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Picks the header drawable the same way as itemClick for multiCategory apps, forcing index 0
     * when there is only one category, or the plain header drawable otherwise. When one is found,
     * the bottom-left pixel of the decoded bitmap becomes the list background, so the list
     * continues the color at the header's lower edge. Nothing changes when no drawable matches.
     */
    private void setHeader() {
        int imgID = 0;
        if (Constants.getInstance().categories.size() > 0) {
            if (getResources().getBoolean(R.bool.multiCategory)) {
                if (Constants.getInstance().categories.size() == 1) {
                    Constants.SELECTED_CATEGORY_POSITION = 0;
                }
                imgID = getResources().getIdentifier("category_" + (Constants.SELECTED_CATEGORY_POSITION + 1) + "_header", "drawable", getPackageName());
                if (imgID == 0) {
                    String name = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).displayNameCategory;
                    if (name != null) {
                        imgID = getResources().getIdentifier("category_" + name.toLowerCase() + "_header", "drawable", getPackageName());
                    }
                }
            } else {
                imgID = getResources().getIdentifier("header", "drawable", getPackageName());
            }
        }
        if (imgID > 0) {
            bmpForBackground = BitmapFactory.decodeResource(getResources(), imgID);
            listLayout.setBackgroundColor(bmpForBackground.getPixel(0, bmpForBackground.getHeight() - 1));
            header.setBackgroundResource(imgID);
        }
    }

    /**
     * Ringtone count of the selected category; setListView and itemClick use it to choose between
     * showing the list and showing a dialog.
     */
    public int calculateNumberOfElementsInList() {
        return Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();
    }

    /**
     * Reused by animate and cleared on each call, so earlier animators are not played again.
     */
    ArrayList<ObjectAnimator> animators = new ArrayList<>();

    /**
     * First jumps the list container, with zero duration, to its start point: the grid's width to
     * the right when going forward, 0 when going back. Then the grid and the container slide
     * together for 500 ms from their current X; for a grid 1080 wide, forward ends with the grid
     * at -1080 and the container at 0, and going back ends with the grid at 0 and the container at
     * 1080. The flag set here is what onBackPressed checks.
     */
    public void animate(boolean forward) {

        Constants.isListDisplayed = forward;
        animators.clear();

        ObjectAnimator oanimLocation = ObjectAnimator.ofFloat(secondScreenContainer, "X",
                forward ? gridLayout.getWidth() : 0);
        AnimatorSet animSetLocation = new AnimatorSet();
        animSetLocation.play(oanimLocation);
        animSetLocation.setDuration(0);
        animSetLocation.start();
        secondScreenContainer.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.VISIBLE);

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(gridLayout, "X", forward ? -gridLayout.getWidth() : 0);
        animators.add(animator1);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(secondScreenContainer, "X", forward ? 0 : gridLayout.getWidth());
        animators.add(animator2);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators.toArray(new ObjectAnimator[animators.size()]));
        set.setDuration(500);
        set.start();


    }

    @Override
    public void onBackPressed() {
        // Inside a multi-category list, Back returns to the grid. If the back-button interstitial
        // is shown, the slide waits for takeoverADhiddenForActionID; otherwise it runs now.
        if (Constants.isListDisplayed && getResources().getBoolean(R.bool.multiCategory) && Constants.getInstance().categories.size() > 1) {
            MusicController.getInstance(this).stop();
            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back_button))) {
                animate(false);
            }
        } else {
            // Elsewhere Back exits: playback stops if a list was open, and an exit interstitial,
            // when shown, defers finish to takeoverADhiddenForActionID.
            if (Constants.isListDisplayed) {
                MusicController.getInstance(this).stop();
            }

            if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
                finish();
            }
        }
    }


    /**
     * Replaces each ad slot that lies inside mData with an EmptyItem and refreshes the adapter,
     * ignoring exceptions from the refresh. nativeAdAdded then returns false, letting the next
     * native callback put the ads back.
     */
    private void removeNativeAds() {
        for (int i = 0; i < nativePositions.size(); i++) {
            if (mData.size() > nativePositions.get(i)) {
                mData.set(nativePositions.get(i), new AdapterWithNative.EmptyItem());
            }
        }
        if (listAdapter != null) {
            try {
                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {

        // Only the native action id matters, and only while the nativeAd flag is on.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
            if (!getResources().getBoolean(R.bool.nativeAd)) {
                return;
            }

            // Skipped when the ad-item count already matches the slot count. Otherwise, after 250
            // ms on a Handler for this thread, each in-range slot gets a new NativeAdItem and the
            // adapter refreshes.
            if (!nativeAdAdded()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < nativePositions.size(); i++) {
                            if (mData.size() > nativePositions.get(i)) {
                                mData.set(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
                            }
                        }
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }, 250);
            }
        }
    }

    /**
     * Counts NativeAdItem rows and compares the count with the number of slots; with no slots and
     * no ad rows it returns true, so nothing is scheduled for a list without slots.
     */
    private boolean nativeAdAdded() {
        int nativeItems = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof AdapterWithNative.NativeAdItem) {
                nativeItems += 1;
            }
        }
        return (nativeItems == nativePositions.size());
    }

    /**
     * Ends the deferred action chosen in onBackPressed once an interstitial closes: finish for the
     * exit action, slide back to the grid for the back-button action.
     */
    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);
        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            finish();
        } else if (actionID.equalsIgnoreCase(getString(R.string.cms_back_button))) {
            animate(false);
        }
    }

    /**
     * Reads only the first result and does not check requestCode. A grant resumes the adapter's
     * pending action. A denial where a rationale may be shown offers to ask for storage again.
     * Otherwise the dialog opens the app's system settings page with PERMISSION_WRITE_STORAGE as
     * request code, so onActivityResult re-checks the grant on return.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resumePendingAction();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_ringtone));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MyListAdapter.PERMISSION_WRITE_STORAGE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_ringtone_settings));

                    builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, MyListAdapter.PERMISSION_WRITE_STORAGE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel),
                            null);
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 73729 with RESULT_OK hands the returned intent, the adapter's RINGTONE_NAME
        // and its fromApp flag to SaveAsHelper.
        if (requestCode == 73729 && resultCode == RESULT_OK) {
            SaveAsHelper saver = new SaveAsHelper();
            saver.saveAs(MyListAdapter.RINGTONE_NAME, listAdapter.fromApp, getApplicationContext(), data);
        }
        if (requestCode == MyListAdapter.PERMISSION_WRITE_STORAGE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                resumePendingAction();
            }
        } else if (requestCode == MyListAdapter.PERMISSION_WRITESETTINGS) {
            // Back from the write-settings screen: once system settings can be written, storage
            // permission is requested if missing, and its result arrives in
            // onRequestPermissionsResult. With both granted, the adapter sets the ringtone for its
            // stored soundName and currentWhich. If writing is still not allowed,
            // checkSystemWritePermission shows its dialog again.
            if (checkSystemWritePermission()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MyListAdapter.PERMISSION_WRITE_STORAGE);
                } else {
                    if (listAdapter != null) {
                        listAdapter.setRingtoneFromExternalStorage(listAdapter.soundName, listAdapter.currentWhich);
                    }
                }
            }
        }
    }

    /**
     * Resumes the adapter action that was waiting for permission. A pending set-ringtone action is
     * handled first, and its flag is cleared so it runs only once. Otherwise the current sound is
     * downloaded when it comes from the web or no view is selected, and a bundled one is loaded
     * from assets.
     */
    public void resumePendingAction() {
        if (listAdapter != null) {
            if (listAdapter.isActionSetRingtone) {
                listAdapter.isActionSetRingtone = false;
                if (listAdapter.setRingtoneViewReference != null) {
                    listAdapter.setRingtone(listAdapter.setRingtoneViewReference);
                }
            } else {
                if (!listAdapter.fromApp || listAdapter.pendingPlayView == null) {
                    listAdapter.downloadCurrentSoundFromWeb();
                } else {
                    listAdapter.loadSongFromAssets((Ringtone) listAdapter.pendingPlayView.getTag(), listAdapter.pendingPlayView);
                }
            }
        }
    }

    /**
     * Before Android M it returns true without asking. From M on it returns
     * Settings.System.canWrite and, when that is false, also shows a dialog that opens the
     * write-settings screen with PERMISSION_WRITESETTINGS, whose result lands in onActivityResult.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, MyListAdapter.PERMISSION_WRITESETTINGS);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel),
                        null);
                builder.show();
            }
        }
        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the activity leaves the foreground. If the adapter was waiting to play a
     * view, the progress bar in that view's parent is hidden and the adapter stops its own music
     * as well.
     */
    @Override
    public void onPause() {
        MusicController.getInstance(getApplicationContext()).stop();
        if (listAdapter != null && listAdapter.pendingPlayView != null) {
            ((ViewGroup) listAdapter.pendingPlayView.getParent()).findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            listAdapter.musicStop();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity is stopped but not finishing and CMS asks for it, ad slots become
        // placeholders; nativeAvaiableForActionID can refill them later.
        if (!isFinishing() && CMSMain.shouldRemoveNativeAd()) {
            removeNativeAds();
        }
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // Hands the loadingAfterRestart flag and the app-start action id to the loading manager
        // once CMS has started.
        LoadingManagerNEW.getInstance().cmsStarted(this, getResources().getBoolean(R.bool.loadingAfterRestart), getString(R.string.cms_app_start));
    }

    @Override
    public void nativeDidClick(String actionId) {
        super.nativeDidClick(actionId);
        // After an ad tap the in-range ad slots are emptied, so the clicked ad does not stay in
        // the list.
        removeNativeAds();
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        // Both start-interstitial callbacks pass the availability change on to the loading manager
        // together with this activity.
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
    }

    @Override
    public void optionsReady() {
        // The withdraw link is underlined in every case. It is shown, with a click that calls
        // withdrawConsent, only when CMS reports that withdrawal should be offered; otherwise it
        // is set to GONE and takes no layout space.
        super.optionsReady();
        TextView withdrawT = findViewById(R.id.withdrawT);
        withdrawT.setPaintFlags(withdrawT.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (CMSMain.shouldShowWithdraw()) {
            withdrawT.setVisibility(View.VISIBLE);
            withdrawT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingManagerNEW.getInstance().withdrawConsent(MainActivity.this, MainActivity.this);
                }
            });
        } else {
            withdrawT.setVisibility(View.GONE);
        }

    }
}
