package io.fotoapparat.result;

/** Stand-in for Fotoapparat's photo: the encoded (JPEG) bytes and how far to turn them. */
public final class Photo {
    public final byte[] encodedImage;
    public final int rotationDegrees;

    public Photo(byte[] encodedImage, int rotationDegrees) {
        this.encodedImage = encodedImage;
        this.rotationDegrees = rotationDegrees;
    }
}
