/*
 * Value object describing a group of system files with its platforms, cores, items and flags, with
 * equality, hashing and string form over all seven fields.
 */
package app.library;

import java.util.ArrayList;
import java.util.List;

import app.util.HashCombiner;

public final class SystemFileGroup {
    public final String key;
    public final boolean required;
    public final List platforms;
    public final List cores;
    public final String satisfy;
    public final boolean noBiosPath;
    public final ArrayList<SystemFileItem> items;

    public SystemFileGroup(String key, boolean required, List platforms, List cores, String satisfy, boolean noBiosPath, ArrayList<SystemFileItem> items) {
        this.key = key;
        this.required = required;
        this.platforms = platforms;
        this.cores = cores;
        this.satisfy = satisfy;
        this.noBiosPath = noBiosPath;
        this.items = items;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SystemFileGroup)) return false;
        SystemFileGroup that = (SystemFileGroup) other;
        // Fields are compared in declaration order and the first mismatch returns false. Every
        // reference field must be non-null, because its equals is called directly.
        if (!key.equals(that.key)) return false;
        if (required != that.required) return false;
        if (!platforms.equals(that.platforms)) return false;
        if (!cores.equals(that.cores)) return false;
        if (!satisfy.equals(that.satisfy)) return false;
        if (noBiosPath != that.noBiosPath) return false;
        if (!items.equals(that.items)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from key's hash times 31 and folds in required. platforms, cores, satisfy and
        // noBiosPath follow, each through HashCombiner with multiplier 31.
        int result = HashCombiner.hashMixBool(key.hashCode() * 31, 31, required);
        result = HashCombiner.hashMixObject(platforms, result, 31);
        result = HashCombiner.hashMixObject(cores, result, 31);
        result = HashCombiner.hashMixBool(HashCombiner.hashMixString(satisfy, result, 31), 31, noBiosPath);
        // items' hash is added last without a further multiply, so two groups that differ only in
        // item order usually hash differently, since ArrayList hashing depends on order.
        return items.hashCode() + result;
    }

    @Override
    public String toString() {
        return "SystemFileGroup(key=" + key + ", required=" + required + ", platforms=" + platforms + ", cores=" + cores + ", satisfy=" + satisfy + ", noBiosPath=" + noBiosPath + ", items=" + items + ')';
    }
}
