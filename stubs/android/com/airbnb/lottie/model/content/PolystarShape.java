/* Stand-in for Lottie (not served here): only the members the app calls. */
package com.airbnb.lottie.model.content;

import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatablePointValue;

public class PolystarShape {

    public enum Type {
        STAR(1), POLYGON(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        /** Null for an unknown value. */
        public static Type forValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Values are only stored here, whereas Lottie's class also has getters and turns the shape
     * into drawable content.
     */
    private final String name;
    private final Type type;
    private final AnimatableFloatValue points;
    private final AnimatablePointValue position;
    private final AnimatableFloatValue rotation;
    private final AnimatableFloatValue innerRadius;
    private final AnimatableFloatValue outerRadius;
    private final AnimatableFloatValue innerRoundedness;
    private final AnimatableFloatValue outerRoundedness;
    private final boolean hidden;

    public PolystarShape(String name, Type type, AnimatableFloatValue points, AnimatablePointValue position,
                         AnimatableFloatValue rotation, AnimatableFloatValue innerRadius,
                         AnimatableFloatValue outerRadius, AnimatableFloatValue innerRoundedness,
                         AnimatableFloatValue outerRoundedness, boolean hidden) {
        this.name = name;
        this.type = type;
        this.points = points;
        this.position = position;
        this.rotation = rotation;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.innerRoundedness = innerRoundedness;
        this.outerRoundedness = outerRoundedness;
        this.hidden = hidden;
    }
}
