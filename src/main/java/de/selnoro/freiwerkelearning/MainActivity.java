/*
 * Shows the course list handed over by the starting intent and keeps each row in step with the
 * models. In onCreate, every course whose thumbnail is not available gets a thumbnail download,
 * and the result refreshes the list. A tap opens the player at once when the course's index.html
 * already lies under the save path. Otherwise the course is downloaded behind a progress dialog,
 * and the player opens once the download succeeds. The list, the adapter and the API manager are
 * set in onCreate and read by every callback.
 */
package de.selnoro.freiwerkelearning;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.selnoro.freiwerkelearning.api.APIManagerVDA;
import de.selnoro.freiwerkelearning.api.APIParserVDA;
import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;
import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Liste der WBTs des Users: laedt fehlende Thumbnails und WBTs herunter und startet den Player.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The same list object backs the adapter, so changing a model's fields and calling
     * notifyDataSetChanged redraws its row.
     */
    private ArrayList<WBTModel> wbts;
    private APIManagerVDA vdaAPIManager;
    private ArrayAdapter<WBTModel> wbtAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The caller must put the list under "WBTs" inside a bundle extra named "bundle". Without
        // it getBundleExtra returns null and the next line throws.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        wbts = bundle.getParcelableArrayList("WBTs");
        vdaAPIManager = new APIManagerVDA(this);

        wbtAdapter = new ArrayAdapter<WBTModel>(this, R.layout.list_item_wbt, wbts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are. Every field is overwritten below, so no
                // stale text or image survives.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_item_wbt, parent, false);
                WBTModel wbt = getItem(position);
                ((TextView) view.findViewById(R.id.wbt_name)).setText(wbt.name);
                ((TextView) view.findViewById(R.id.wbt_description)).setText(wbt.description);
                ((ImageView) view.findViewById(R.id.wbt_thumbnail)).setImageBitmap(wbt.getThumbnail(MainActivity.this));
                return view;
            }
        };

        ListView listView = (ListView) findViewById(R.id.wbt_list);
        listView.setAdapter(wbtAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WBTModel wbt = wbts.get(position);
                // Presence is checked on each tap against the file system rather than taken from
                // the model. A course unpacked earlier, e.g. savePath/102/index.html, therefore
                // opens without a download.
                wbt.isLoaded = new File(SavePathManager.getSavePath() + "/" + wbt.id + "/index.html").exists();

                if (wbt.isLoaded) {
                    showWBTPlayerActivity(wbt);
                } else {
                    downloadWBT(wbt);
                }
            }
        });

        // Each course for which getThumbnail returns null triggers one download every time the
        // activity is created.
        for (WBTModel wbt : wbts) {
            if (wbt.getThumbnail(this) == null) {
                downloadWBTThumbnail(wbt);
            }
        }
    }

    private void downloadWBTThumbnail(WBTModel wbt) {

        vdaAPIManager.downloadWBTThumbnail(wbt).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
            @Override
            public void onRequestStarted(APIRequestVDA request) {}

            @Override
            public void onRequestFinished(APIResponseVDA response) {
                // The parser hands back the model the thumbnail belongs to together with the saved
                // file path. Storing the path and notifying the adapter makes getView pick up the
                // new image.
                new APIParserVDA().parseDownloadWBTThumbnail(response, new APIParserVDA.OnParserDownloadWBTThumbnail() {
                    @Override
                    public void completed(WBTModel wbt, String filePath) {
                        wbt.thumbnailFilePath = filePath;
                        wbtAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onRequestError(APIRequestVDA request, String error) {}

            @Override
            public void onRequestCancel(APIResponseVDA response) {}
        }).execute();
    }

    private void downloadWBT(final WBTModel wbt) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(wbt.name);
        progressDialog.setMessage(getString(R.string.download_wbt));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The listener reports progress as a fraction, which is scaled to 0..100 below: 0.425
        // becomes 42 because the int cast truncates.
        progressDialog.setMax(100);
        // Back presses and outside taps do not close the dialog, so the Cancel button is the only
        // way for the user to stop the download.
        progressDialog.setCancelable(false);

        // Created before the button listener so that Cancel can stop this very request.
        final APIRequestController download = vdaAPIManager.downloadWBT(wbt);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                download.stopAllRequestsAndKill();
            }
        });

        download.setOnProgressListener(new APIRequestController.OnProgressListener() {
            @Override
            public void progressChanged(APIRequestVDA request, double progress) {
                progressDialog.setProgress((int) (progress * 100));
            }
        }).setOnRequestStateChange(new APIRequestController.OnRequestStateChange() {
            @Override
            public void onRequestStarted(APIRequestVDA request) {}

            @Override
            public void onRequestFinished(APIResponseVDA response) {
                // The dialog is dismissed in every outcome, and the player only starts when the
                // response reports success.
                progressDialog.dismiss();
                // bei einem Fehler kommt zuvor onRequestError
                if (response.success) {
                    wbt.isLoaded = true;
                    showWBTPlayerActivity(wbt);
                }
            }

            @Override
            public void onRequestError(APIRequestVDA request, String error) {
                progressDialog.dismiss();
                showDownloadFailedAlert(error);
            }

            @Override
            public void onRequestCancel(APIResponseVDA response) {
                progressDialog.dismiss();
            }
        }).execute();

        // Shown after the request has been started; the callbacks above dismiss it.
        progressDialog.show();
    }

    public void showWBTPlayerActivity(WBTModel wbt) {

        // WBTPlayerActivity receives the model under "WBT_MODEL" inside a bundle extra named
        // "bundle", the same nesting used for the course list.
        Bundle b = new Bundle();
        b.putParcelable("WBT_MODEL", wbt);

        Intent intent = new Intent(this, WBTPlayerActivity.class);
        intent.putExtra("bundle", b);
        startActivity(intent);
    }

    public void showDownloadFailedAlert(String errorDetails) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_download_failed);
        // The message is the error text of the request, e.g. "Error: HTTP Code 404" when the
        // portal does not know the course.
        builder.setMessage(errorDetails);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }
}
