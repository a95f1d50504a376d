package io.fotoapparat;

/** Stand-in for the Fotoapparat camera library: a camera device is not rebuilt here, and the app only names the type. */
public final class Fotoapparat {
}
