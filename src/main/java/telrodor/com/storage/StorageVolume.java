package telrodor.com.storage;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import telrodor.com.app.StoragePaths;

/**
 * Holds the document looked up for a stored path below a document tree Uri.
 */

public class StorageVolume {

    private DocumentFile documentFile = null;
    private String path = "";

    /**
     * Load the document for the path stored in this instance, once, after handing
     * the tree Uri over.
     */
    public void loadDocument(Context context, Uri documentTreeUri) {
        // Looks up only while no document is held, so a failed lookup retries next call and
        // setPath after success has no effect.
        if ((documentFile == null)) {
            // The tree Uri stays set on the shared StoragePaths instance for every other user of
            // it.
            StoragePaths.getInstance().setTreeUri(documentTreeUri);
            documentFile = StoragePaths.getInstance().findDocumentFile(context, path);
        }
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * null until loadDocument has found a document.
     */
    public Uri getUri() {
        return (documentFile != null ? documentFile.getUri() : null);
    }

    public boolean delete() {
        return (documentFile != null
                && documentFile.exists()
                && documentFile.delete());
    }
}
