package app.library;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

/**
 * Records a target that held no valid ROM and adds it to results.
 */
public final class InvalidRomTask implements Function0 {
    public final ProgressTracker progress;
    public final ScanContext context;
    public final long sourceId;
    public final ScanOutcome outcome;
    public final long startedAt;
    public final ScanListener listener;
    public final ScanLog log;
    public final ArrayList results;

    public InvalidRomTask(ProgressTracker progress, ScanContext context, long sourceId, ScanOutcome outcome,
            long startedAt, ScanListener listener, ScanLog log, ArrayList results) {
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
    public final Object invoke() {
        // Progress advances before marking, so the target is counted even if markInvalid throws.
        this.progress.advance();
        ScanOutcome outcome = this.outcome;
        ScanTarget target = outcome.target;
        ScanListener listener = this.listener;
        ScanLog log = this.log;
        context.markInvalid(sourceId, target, startedAt, "\u6ca1\u6709\u6709\u6548 ROM", listener, log);
        Set members = SetsKt.setOf("");
        // The pair has the same shape as the scanned pairs StaleFileCleaner reads: the target
        // first, then a set of members.
        Pair pair = new Pair<>(outcome.target, members);
        results.add(pair);
        return Unit.INSTANCE;
    }
}
