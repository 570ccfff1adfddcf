// Stand-in for the Linphone SDK (org.linphone.mediastream), which no registry serves: only the
// members the app calls.
package org.linphone.mediastream.video.capture.hwconf;

/** Device audio quirks; the stand-in engine runs on no device that needs one. */
public class Hacks {

    public static boolean needGalaxySAudioHack() {
        return false;
    }

    public static boolean needSoftvolume() {
        return false;
    }

    public static boolean hasBuiltInEchoCanceller() {
        return false;
    }
}
