package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.utils.Attachment;

/**
 * Callback interface for handling attachments.
 */
public interface AttachmentHandler {
    /**
     * Called with an attachment and its details.
     *
     * @param attachment The attachment object.
     * @param url The URL for the attachment.
     * @param filename The filename for the caption of this attachment.
     * @param isNew Whether this is a new attachment.
     * @param cachedUuid The unique identifier for this cached asset.
     */
    void onAttachmentAdded(Attachment attachment, String url, String filename, boolean isNew, String cachedUuid);
}
