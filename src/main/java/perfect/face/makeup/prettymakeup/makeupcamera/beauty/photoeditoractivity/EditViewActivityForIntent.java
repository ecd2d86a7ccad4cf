package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

/**
 * The photo editor opened for an outside app (through {@link LibraryPickerActivityForIntent}): it
 * edits the photo the app gave, and leaves back to that app rather than to the launcher.
 */
public final class EditViewActivityForIntent extends EditViewActivity {

    @Override
    public void navigateBack() {
        // The outside app's task is kept: the editor only finishes.
        finish();
    }
}
