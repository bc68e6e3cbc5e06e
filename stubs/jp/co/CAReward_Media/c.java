/*
 * Stand-in for the CA Reward SDK's offer wall activity, under the short name the code uses: no ad
 * network on this machine. It shows no offer wall; it opens the "url" extra in the browser and
 * finishes.
 */
package jp.co.CAReward_Media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class c extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url"))));
        finish();
    }
}
