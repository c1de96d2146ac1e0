package im.crisp.client.internal.util;

import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * A {@link WeakReference} enhanced so that the {@link Reference#equals(Object)} method will bypass the
 * original equality check for the reference itself and only focus on its inner value.
 * <p>
 * The {@link Reference#hashCode()} method is reimplemented as well
 * so that the contract remains valid.
 *
 * @param <T> Type of the value under this weak reference.
 */
public final class WeakValueReference<T> extends WeakReference<T> {

  /**
   * Construct a new weak reference for the given object.
   *
   * @param referent Referent object that should be weakly referenced.
   * @param q        Reference queue to add this to after the referent object is freed.
   * @see WeakReference#WeakReference(Object, ReferenceQueue)
   */
  public WeakValueReference(T referent, ReferenceQueue<? super T> q) {
    super(referent, q);
  }

  /**
   * Construct a new weak reference for the given object, not associated with any particular queue.
   *
   * @param referent Referent object that should be weakly referenced.
   * @see WeakReference#WeakReference(Object)
   */
  public WeakValueReference(T referent) {
    super(referent);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    // Two references are equal when their current referents are equal, so two cleared references
    // are equal to each other.
    if (obj instanceof Reference) {
      return Objects.equals(this.get(), ((Reference<?>) obj).get());
    }
    // A plain object is compared with the referent directly, so the reference matches its own
    // value; this is not symmetric with the object's own equals.
    return Objects.equals(this.get(), obj);
  }

  @Override
  public int hashCode() {
    // After the referent is collected, get() returns null and this throws, so a cleared reference
    // must not be hashed.
    return this.get().hashCode();
  }

}
