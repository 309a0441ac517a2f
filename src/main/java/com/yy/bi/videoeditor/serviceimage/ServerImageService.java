package com.yy.bi.videoeditor.serviceimage;

import java.io.File;

/** The style-image server: upload a photo, ask for a style, poll the result. Calls block. */
public interface ServerImageService {
    /** The URL of the uploaded image, or null. */
    String uploadImage(File image);

    /** A token to poll with, or null. */
    String makeImageByServer(String imageUrl, String style);

    ServerImageModels.ServerImageState queryServerImageState(String token);

    String getMsgByCode(int status);
}
