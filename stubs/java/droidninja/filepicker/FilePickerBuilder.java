/*
 * Stand-in for the FilePicker library's FilePickerBuilder (no registry here serves the library):
 * asks the system picker for photos (request code 233) or documents (234); the caller reads the
 * chosen paths from the result extras SELECTED_PHOTOS and SELECTED_DOCS.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import droidninja.filepicker.models.sort.SortingTypes;

public class FilePickerBuilder {

    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";

    public static final Companion Companion = new Companion();

    private int maxCount = 1;
    private int theme;
    private SortingTypes sortingType = SortingTypes.none;

    public static final class Companion {
        public FilePickerBuilder getInstance() {
            return new FilePickerBuilder();
        }
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes type) {
        this.sortingType = type;
        return this;
    }

    public void pickPhoto(Activity context) {
        start(context, "image/*", REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity context) {
        start(context, "*/*", REQUEST_CODE_DOC);
    }

    private void start(Activity context, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        context.startActivityForResult(intent, requestCode);
    }
}
