/*
 * Holds one picked file's uri, byte size, media type and third-party-avatar flag. It keeps the uri
 * across Java serialization, although Uri itself is not Serializable.
 */
package com.yy.bi.videoeditor.mediapicker;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** One picked file: its uri, size in bytes and media type. */
public class UriResource implements Serializable {
    public transient Uri uri;
    public long size;
    public int mediaType;
    public boolean isThirdPartyAvatar;

    public UriResource(Uri uri, long size) {
        this(uri, size, 0);
    }

    public UriResource(Uri uri, long size, int mediaType) {
        this.uri = uri;
        this.size = size;
        this.mediaType = mediaType;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The transient uri is written after the default fields as its string, or as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(uri == null ? null : uri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Fields are read in the order writeObject wrote them; a null string gives a null uri.
        String s = (String) in.readObject();
        uri = s == null ? null : Uri.parse(s);
    }
}
