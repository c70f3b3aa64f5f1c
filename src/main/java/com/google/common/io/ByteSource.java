/*
 * Declares an abstract byte source whose nested subclasses override only toString: the
 * concatenated and empty variants return fixed labels, while the array-backed, sliced and
 * character-view variants throw instead of returning a string.
 */
package com.google.common.io;

import androidx.recyclerview.widget.a_2;

import com.google.common.annotations.GwtIncompatible;

@ElementTypesAreNonnullByDefault
@GwtIncompatible
public abstract class ByteSource {

  public static final class ConcatenatedByteSource extends ByteSource {
    @Override
    public final String toString() {
      // The computed length is 4 + 19 = 23, which equals the length of the literal passed beside
      // it.
      return a_2.g("null".length() + 19, "ByteSource.concat(null)");
    }
  }

  /**
   * Extends the array-backed variant but replaces its toString, so it returns its label without
   * reaching the parent's body.
   */
  public static final class EmptyByteSource extends ByteSource.ByteArrayByteSource {
    @Override
    public final String toString() {
      return "ByteSource.empty()";
    }
  }

  public static class ByteArrayByteSource extends ByteSource {
    @Override
    public String toString() {
      BaseEncoding.a.getClass();
      throw null;
    }
  }

  public final class SlicedByteSource extends ByteSource {
    @Override
    public final String toString() {
      throw null;
    }
  }

  public class AsCharSource extends CharSource {
    @Override
    public final String toString() {
      throw null;
    }
  }
}
