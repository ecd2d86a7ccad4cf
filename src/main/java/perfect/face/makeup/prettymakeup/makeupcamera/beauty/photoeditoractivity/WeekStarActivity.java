package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The "star of the week" of a launcher banner: the banner's try image and a button that opens the
 * live camera with the first of its looks. The launcher finishes when it opens this page, so back
 * starts it again.
 */
public class WeekStarActivity extends BaseFragmentActivity {

    private ArrayList<String> lookGuids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_star);
        Intent intent = getIntent();
        // May be null; the try button is hidden when it is null or empty, so tryLook only runs
        // with at least one look.
        lookGuids = intent.getStringArrayListExtra("Guid");
        String imagePath = intent.getStringExtra("ImageURI");
        String buttonText = intent.getStringExtra("Button");

        ImageView image = findViewById(R.id.weekStarImage);
        if (!TextUtils.isEmpty(imagePath)) {
            // decodeFile gives null for a file it cannot read, which leaves the image empty.
            image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        Button tryButton = findViewById(R.id.weekStarTryButton);
        tryButton.setText(buttonText);
        tryButton.setVisibility(lookGuids == null || lookGuids.isEmpty() ? View.GONE : View.VISIBLE);
        tryButton.setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> tryLook()));
        findViewById(R.id.weekStarBackButton).setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> performBackPressed()));
    }

    /** Opens the live camera with the first look of the week star. */
    private void tryLook() {
        String lookGuid = lookGuids.get(0);
        startActivity(new Intent(getApplicationContext(), CameraActivity.class)
                .putExtra("guid", lookGuid)
                .putExtra("Guid", lookGuid));
        finish();
    }

    @Override
    public void performBackPressed() {
        // Back never returns to the previous screen: it starts the launcher again and closes this
        // one.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
