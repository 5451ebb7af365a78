/*
 * Each pending list gathers one kind of change until a flush moves it on. Removals have no
 * in-flight list here, while moves, changes and additions each have one. All seven are plain
 * ArrayLists with no synchronization.
 */
package recycler;

import java.util.ArrayList;

/**
 * Holds the item animations queued since the last flush (pending*) and the batches in flight
 * (*List), which ViewTask type 4 flushes.
 */
public class DefaultItemAnimator extends ItemAnimator {
    public final ArrayList pendingRemovals = new ArrayList<>();
    public final ArrayList pendingMoves = new ArrayList<>();
    public final ArrayList pendingChanges = new ArrayList<>();
    public final ArrayList pendingAdditions = new ArrayList<>();
    public final ArrayList movesList = new ArrayList<>();
    public final ArrayList changesList = new ArrayList<>();
    public final ArrayList additionsList = new ArrayList<>();
}
