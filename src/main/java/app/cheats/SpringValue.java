/*
 * Damped spring moving position toward goal: target scales the pull by the remaining distance, and
 * damping scales the drag on velocity.
 */
package app.cheats;

public final class SpringValue {
    public final float target;
    public final float damping;
    public float position;
    public float velocity;
    public float goal;

    public SpringValue(float position, float target, float damping) {
        this.target = target;
        this.damping = damping;
        this.position = position;
        this.goal = position;
    }

    /**
     * Settled only when both distance and velocity are below 0.0005.
     */
    public final boolean isSettled() {
        return Math.abs(goal - position) < 5.0E-4f && Math.abs(velocity) < 5.0E-4f;
    }

    public final void reset(float position) {
        this.position = position;
        this.goal = position;
        this.velocity = 0.0f;
    }

    // Integrates in sub-steps of at most 1/240 s.
    public final void step(float remaining) {
        while (remaining > 0.0f) {
            float w = Math.min(remaining, 0.004166667f);
            // Velocity is updated first and the new value moves the position, a semi-implicit
            // Euler step; e.g. remaining 0.01 s runs as sub-steps of 0.0041667, 0.0041667 and
            // 0.0016667.
            float speed = velocity + (((goal - position) * target - velocity * damping) * w);
            float place = position + speed * w;
            velocity = speed;
            position = place;
            remaining -= w;
        }
    }
}
