package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cyberlink.beautycircle.utility.LoginGate;

import java.util.List;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * This activity is the photo chooser for Intent.
 */
public final class LibraryPickerActivityForIntent extends LibraryPickerActivity {

    /**
     * The edit view state gets its own name so it stays apart from the normal picker's state.
     */
    @Override
    protected State createEditViewState() {
        return new State("editViewForIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request of the app that opened the picker: its data and the uri it asks the photo for.
        Globals.setIntentData(getIntent().getDataString());
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Globals.getInstance().setOutputUri(output != null ? output.toString() : null);
        // The login check runs after the base activity is set up.
        LoginGate.check(this);
    }

    /**
     * Clears every intent-specific global: the intent data, the output URI, and the selected image
     * ids with their session id. A new request then starts empty.
     */
    @Override
    protected void resetIntentSession() {
        Globals.clearIntentData();
        Globals.getInstance().setOutputUri((String) null);
        StatusManager.getCurrent().setImageIds((List) null, (UUID) null);
    }

    @Override
    protected void putIntentExtras(Intent intent) {
        // False, so opening the result keeps the calling activity stack instead of finishing it.
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
        // The editor's result goes to the app that asked this picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }

    @Override
    protected void clearGlobalSession() {
        // Only the output URI is cleared here; the intent data stays as it is.
        Globals.getInstance().setOutputUri((String) null);
    }

    @Override
    protected Class<?> getResultActivityClass() {
        return EditViewActivityForIntent.class;
    }
}
