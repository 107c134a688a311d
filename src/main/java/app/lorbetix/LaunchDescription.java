/*
 * Value type describing one launch: a version number, platform, core key, content identity, save
 * and load profiles, and three lists of system files, discs and slots. equals, hashCode and
 * toString each take in all nine fields.
 */
package app.lorbetix;

import java.util.ArrayList;

import app.util.TextKt;

public final class LaunchDescription {
    public final int version;
    public final String platform;
    public final String coreKey;
    public final String contentIdentity;
    public final String saveProfile;
    public final ArrayList systemFiles;
    public final ArrayList orderedDiscs;
    public final String loadProfile;
    public final ArrayList slots;

    /**
     * The three lists are stored as given, not copied, so later changes to them change equals and
     * hashCode results.
     */
    public LaunchDescription(int version, String platform, String coreKey, String contentIdentity, String saveProfile,
            ArrayList systemFiles, ArrayList orderedDiscs, String loadProfile, ArrayList slots) {
        this.version = version;
        this.platform = platform;
        this.coreKey = coreKey;
        this.contentIdentity = contentIdentity;
        this.saveProfile = saveProfile;
        this.systemFiles = systemFiles;
        this.orderedDiscs = orderedDiscs;
        this.loadProfile = loadProfile;
        this.slots = slots;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LaunchDescription)) {
            return false;
        }
        LaunchDescription other = (LaunchDescription) o;
        // Every String and list field is dereferenced here and in hashCode, so none of them may be
        // null.
        if (version != other.version) {
            return false;
        }
        if (!platform.equals(other.platform)) {
            return false;
        }
        if (!coreKey.equals(other.coreKey)) {
            return false;
        }
        if (!contentIdentity.equals(other.contentIdentity)) {
            return false;
        }
        if (!saveProfile.equals(other.saveProfile)) {
            return false;
        }
        if (!systemFiles.equals(other.systemFiles)) {
            return false;
        }
        // ArrayList equality goes element by element in order, so the same discs in another order
        // make two descriptions unequal.
        if (!orderedDiscs.equals(other.orderedDiscs)) {
            return false;
        }
        if (!loadProfile.equals(other.loadProfile)) {
            return false;
        }
        if (!slots.equals(other.slots)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the order equals checks them, with multiplier 31. Strings go
        // through hashMixString, and the lists' own hashCode is added directly; slots is added
        // last without a multiplier.
        int result = Integer.hashCode(version) * 31;
        result = TextKt.hashMixString(platform, result, 31);
        result = TextKt.hashMixString(coreKey, result, 31);
        result = TextKt.hashMixString(contentIdentity, result, 31);
        result = TextKt.hashMixString(saveProfile, result, 31);
        result = (systemFiles.hashCode() + result) * 31;
        result = (orderedDiscs.hashCode() + result) * 31;
        result = TextKt.hashMixString(loadProfile, result, 31);
        return slots.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "LaunchDescription(version=" + version + ", platform=" + platform + ", coreKey=" + coreKey
                + ", contentIdentity=" + contentIdentity + ", saveProfile=" + saveProfile + ", systemFiles="
                + systemFiles + ", orderedDiscs=" + orderedDiscs + ", loadProfile=" + loadProfile + ", slots=" + slots
                + ")";
    }
}
