/*
 * A deferred action for one ScanOutcome. It opens the write transaction through progress, then
 * records the outcome's target as a location through the context with a fixed status message.
 * Finally it appends the target, paired with a one-element member set, to the shared results list.
 * The source id, start time, listener and log are passed through unchanged from construction.
 */
package app.library;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class InvalidRomTask implements Function0<Unit> {
    public final DatabaseTransaction progress;
    public final SettlementManager context;
    public final long sourceId;
    public final ScanOutcome outcome;
    public final long startedAt;
    public final Range listener;
    public final PeerRegistry log;
    public final ArrayList results;

    public InvalidRomTask(DatabaseTransaction progress, SettlementManager context, long sourceId, ScanOutcome outcome,
            long startedAt, Range listener, PeerRegistry log, ArrayList results) {
        this.progress = progress;
        this.context = context;
        this.sourceId = sourceId;
        this.outcome = outcome;
        this.startedAt = startedAt;
        this.listener = listener;
        this.log = log;
        this.results = results;
    }

    @Override
    public final Unit invoke() {
        // The write transaction is begun before the location is recorded.
        this.progress.begin();
        ScanOutcome outcome = this.outcome;
        ScanTarget target = outcome.target;
        Range listener = this.listener;
        PeerRegistry log = this.log;
        context.saveLocation(sourceId, target, startedAt, "\u6ca1\u6709\u6709\u6548 ROM", listener, log);
        // The member set holds only the empty string, so this target is listed with a single empty
        // member path.
        Set members = SetsKt.setOf("");
        Pair pair = new Pair<>(outcome.target, members);
        results.add(pair);
        return Unit.INSTANCE;
    }
}
