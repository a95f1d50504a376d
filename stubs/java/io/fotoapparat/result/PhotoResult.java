package io.fotoapparat.result;

/** Stand-in for Fotoapparat's result of takePicture(). */
public final class PhotoResult {
    private final Photo photo;

    public PhotoResult(Photo photo) {
        this.photo = photo;
    }

    public PendingResult<Photo> toPendingResult() {
        return new PendingResult<>(photo);
    }
}
