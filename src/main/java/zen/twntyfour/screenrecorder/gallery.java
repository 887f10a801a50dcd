/*
 * Lists the recordings found under Movies/VIDRecorder in a RecyclerView and shows a banner and an
 * interstitial ad. The list is rebuilt in each onResume, so it reflects files added or removed
 * while the screen was away. Files the media retriever cannot open are left out of the list.
 * Leaving the screen, by back or the up arrow, shows the interstitial if one is ready. It then
 * asks ChatHeadService to update its configuration before finishing.
 */
package zen.twntyfour.screenrecorder;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

import com.ami.util.io.file.FileLister;
import com.ami.customui.VideoAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

public class gallery extends Activity{
    private RecyclerView recyclerView;
    private VideoAdapter adapter;

    /**
     * Created in onCreate, so onBackPressed relies on onCreate having run.
     */
    InterstitialAd interstitialAd;

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Sends the "UPDATE_CONFIG" command in the CMD extra to the already defined service through
     * startService.
     */
    private void requestConfigUpdate() {
        Intent request = new Intent(this, ChatHeadService.class);
        request.putExtra("CMD", "UPDATE_CONFIG");
        startService(request);
    }

    @Override
    public void onBackPressed() {
        if( interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        requestConfigUpdate();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_gallery);
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        ActionBar actionBar = getActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.instertitial_ad_unit_id));

        // Loads a fresh interstitial after each one is closed, so the next back press has an ad
        // ready.
        interstitialAd.setAdListener(new AdListener() {
                              @Override
                              public void onAdClosed() {
                                  loadAd();
                              }
                          }
        );

        loadAd();
    }

    /**
     * Returns true for every item, including ones it does not handle.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<File> videos = FileLister.listFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/VIDRecorder"), "video");

        // One retriever is reused for every file and released after the loop.
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();

        // Drop files that cannot be read as video
        int size = videos.size();
        // Any file the retriever cannot open is hidden from the list and kept on storage. After
        // remove(i), i and size both step back, so the next file, now at i, is not skipped.
        for (int i = 0; i < size; i++){
            try{
                metaRetriver.setDataSource(this, Uri.fromFile(videos.get(i)));
            }
            catch (Exception e) {
                Log.e("Exception", "Remove video i = " + i + " - " + videos.get(i).getName());

                videos.remove(i);
                i--;
                size--;
            }
        }
        // Errors from release are ignored, so the list is still shown.
        try { metaRetriver.release(); } catch (Exception e) { }

        adapter = new VideoAdapter(videos, this);
        recyclerView.setAdapter(adapter);
    }
}
