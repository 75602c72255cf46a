/*
 * Places a barrier on the extreme edge of a set of referenced widgets. It does this either as a
 * directly resolved position or as solver constraints. barrierType picks the edge: left and top
 * follow the smallest offset, right and bottom the largest. updateResolutionNodes collects each
 * referenced widget's matching edge node into widgets and makes the barrier's own edge node a
 * dependent of each one, and resolve later reads those nodes. addToSolver is the solver path and
 * adds one barrier inequality per included widget. Both paths tie the barrier's opposite edge to
 * the same value, so the barrier has zero thickness.
 */
package unnamed;

import java.util.ArrayList;

public class Barrier extends HelperWidget {

    // 0 = left, 1 = right, 2 = top, 3 = bottom
    public int barrierType = 0;
    /**
     * Edge nodes of the referenced widgets on the barrier's side. updateResolutionNodes rebuilds
     * this list, reset empties it, and resolve scans it.
     */
    public ArrayList<ResolutionAnchor> widgets =
        new ArrayList<ResolutionAnchor>(4);

    /**
     * When false, every widget whose isResolutionRequired returns false is left out of both this
     * list and the solver constraints.
     */
    public boolean allowsGoneWidgets = true;

    @Override
    public void reset() {
        super.reset();
        widgets.clear();
    }

    /**
     * Resolves only when every collected node is already resolved, then copies the extreme offset
     * and its target onto both edges of the barrier on its axis.
     */
    @Override
    public void resolve() {
        ResolutionAnchor referenceAnchor = null;
        // Start of the search. It is Float.MAX_VALUE for left and top, so any offset lowers it,
        // and it becomes 0 for right and bottom, so an offset must exceed 0 to be taken. Example:
        // offsets 10, 40 and 25 give 10 for a left barrier and 40 for a right one. With no
        // collected nodes, a left barrier ends at Float.MAX_VALUE with a null target.
        float value = Float.MAX_VALUE;
        ResolutionAnchor boundsAnchor = null;

        switch (barrierType) {
            case 0:
                boundsAnchor = mLeft.getResolutionNode();
                break;
            case 1:
                boundsAnchor = mRight.getResolutionNode();
                value = 0;
                break;
            case 2:
                boundsAnchor = mTop.getResolutionNode();
                break;
            case 3:
                boundsAnchor = mBottom.getResolutionNode();
                value = 0;
                break;
            // Any barrierType outside 0 to 3 leaves the barrier untouched.
            default:
                return;
        }
        final int count = widgets.size();
        for (int i = 0; i < count; i++) {
            ResolutionAnchor node = widgets.get(i);
            // A single node whose state is not 1 aborts the whole call before anything is written,
            // so the barrier stays unresolved until all of its dependencies are.
            if (node.state != 1) {
                return;
            }
            if (barrierType == 0 || barrierType == 2) {
                // The comparison is strict, so on equal offsets the first node found supplies the
                // target.
                if (node.resolvedOffset < value) {
                    value = node.resolvedOffset;
                    referenceAnchor = node.resolvedTarget;
                }
            } else {
                if (node.resolvedOffset > value) {
                    value = node.resolvedOffset;
                    referenceAnchor = node.resolvedTarget;
                }
            }
        }
        // When a metrics object is present, each completed resolution is counted.
        if (LinearSystem.getMetrics() != null) {
            LinearSystem.getMetrics().barrierResolutions++;
        }
        // Target and offset are written onto the barrier's own edge node before it is marked
        // resolved.
        boundsAnchor.resolvedTarget = referenceAnchor;
        boundsAnchor.resolvedOffset = value;
        boundsAnchor.markResolved();
        // The opposite edge resolves to the same target and offset, which makes the barrier zero
        // wide or zero tall.
        switch (barrierType) {
            case 0:
                mRight.getResolutionNode().resolveTo(referenceAnchor, value);
                break;
            case 1:
                mLeft.getResolutionNode().resolveTo(referenceAnchor, value);
                break;
            case 2:
                mBottom.getResolutionNode().resolveTo(referenceAnchor, value);
                break;
            case 3:
                mTop.getResolutionNode().resolveTo(referenceAnchor, value);
                break;
            default:
                return;
        }
    }

    /**
     * Always true for a barrier.
     */
    @Override
    public boolean isResolutionRequired() {
        return true;
    }

    /**
     * Does nothing without a parent, or when the parent's optimizeFor(2) is false. The parent is
     * cast to ConstraintWidgetContainer, so any other parent type throws ClassCastException.
     */
    @Override
    public void updateResolutionNodes(int l) {
        if (mParent == null) {
            return;
        }
        ResolutionAnchor node = null;
        ConstraintAnchor target = null;
        ConstraintWidgetContainer container = (ConstraintWidgetContainer) mParent;
        if (!container.optimizeFor(2)) {
            return;
        }
        switch (barrierType) {
            case 0:
                target = mLeft;
                break;
            case 1:
                target = mRight;
                break;
            case 2:
                target = mTop;
                break;
            case 3:
                target = mBottom;
                break;
            default:
                return;
        }
        node = target.getResolutionNode();
        // The barrier's edge node gets type 5 before the dependencies are linked to it.
        node.setType(5);
        // Both anchors on the other axis resolve immediately to offset 0 with no target, since the
        // barrier works on one axis only.
        switch (barrierType) {
            case 0:
                mTop.getResolutionNode().resolveTo(null, 0);
                mBottom.getResolutionNode().resolveTo(null, 0);
                break;
            case 1:
                mTop.getResolutionNode().resolveTo(null, 0);
                mBottom.getResolutionNode().resolveTo(null, 0);
                break;
            case 2:
                mLeft.getResolutionNode().resolveTo(null, 0);
                mRight.getResolutionNode().resolveTo(null, 0);
                break;
            case 3:
                mLeft.getResolutionNode().resolveTo(null, 0);
                mRight.getResolutionNode().resolveTo(null, 0);
                break;
            default:
                return;
        }
        // Clearing first means repeated calls do not add the same nodes twice.
        widgets.clear();

        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            // Gone widgets are skipped here with the same test that addToSolver uses.
            if (!allowsGoneWidgets && !widget.isResolutionRequired()) {
                continue;
            }
            ResolutionAnchor depNode = null;
            switch (barrierType) {
                case 0: {
                    depNode = widget.mLeft.getResolutionNode();
                }
                break;
                case 2: {
                    depNode = widget.mTop.getResolutionNode();
                }
                break;
                case 1: {
                    depNode = widget.mRight.getResolutionNode();
                }
                break;
                case 3: {
                    depNode = widget.mBottom.getResolutionNode();
                }
                break;
                default: {
                    depNode = null;
                }
            }
            // Each included widget's edge on the barrier side is stored for resolve and gets the
            // barrier's node added as a dependent.
            if (depNode != null) {
                widgets.add(depNode);
                depNode.addDependent(node);
            }
        }

    }

    /**
     * Fills mListAnchors in barrierType order, so mListAnchors[barrierType] is the barrier's own
     * edge. The same index then picks the matching edge on each referenced widget.
     */
    @Override
    public void addToSolver(LinearSystem system) {
        mListAnchors[0] = this.mLeft;
        mListAnchors[2] = this.mTop;
        mListAnchors[1] = this.mRight;
        mListAnchors[3] = this.mBottom;
        // Variables are created for every entry in mListAnchors before the type check, so an
        // invalid type still gets variables but no constraints.
        for (int i = 0; i < mListAnchors.length; i++) {
            mListAnchors[i].solverVariable = system.createObjectVariable(mListAnchors[i]);
        }
        if (barrierType < 0 || barrierType >= 4) {
            return;
        }
        ConstraintAnchor anchor = mListAnchors[barrierType];
        boolean done = false;
        // done becomes true as soon as any included widget is MATCH_CONSTRAINT on the barrier's
        // axis: horizontal for left and right, vertical for top and bottom.
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];

            if (!allowsGoneWidgets && !widget.isResolutionRequired()) {
                continue;
            }
            if (barrierType == 0 || barrierType == 1) {
                if (widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    done = true;
                    break;
                }
            } else if (widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                done = true;
                break;
            }
        }
        // A parent that is WRAP_CONTENT on that axis sets done back to false in every case.
        if (barrierType == 0 || barrierType == 1) {
            if (getParent().getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                done = false;
            }
        } else if (getParent().getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
            done = false;
        }
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];

            if (!allowsGoneWidgets && !widget.isResolutionRequired()) {
                continue;
            }
            // The widget's matching edge gets its solver variable here, and the variable is stored
            // back on that anchor.
            SolverVariable variable = system.createObjectVariable(widget.mListAnchors[barrierType]);
            widget.mListAnchors[barrierType].solverVariable = variable;
            // Left and top barriers add a lower barrier against each widget edge, while right and
            // bottom barriers add a greater one. The done flag is passed through in both cases.
            if (barrierType == 0 || barrierType == 2) {
                system.addLowerBarrier(anchor.solverVariable, variable, done);
            } else {
                system.addGreaterBarrier(anchor.solverVariable, variable, done);
            }
        }
        // In each branch the opposite edge equals the barrier edge at strength 6. Only when done
        // is false is the barrier edge also equated, at strength 5, with the parent's far edge:
        // right for left, left for right, bottom for top, top for bottom.
        if (barrierType == 0) {
            system.addEquality(this.mRight.solverVariable, this.mLeft.solverVariable, 0,
                    6);
            if (!done) {
                system.addEquality(
                        this.mLeft.solverVariable, mParent.mRight.solverVariable,
                        0, 5);
            }

        } else if (barrierType == 1) {
            system.addEquality(this.mLeft.solverVariable, this.mRight.solverVariable, 0,
                    6);
            if (!done) {
                system.addEquality(this.mLeft.solverVariable, mParent.mLeft.solverVariable,
                        0, 5);
            }
        } else if (barrierType == 2) {
            system.addEquality(this.mBottom.solverVariable, this.mTop.solverVariable, 0,
                    6);
            if (!done) {
                system.addEquality(this.mTop.solverVariable, mParent.mBottom.solverVariable,
                        0, 5);
            }
        } else if (barrierType == 3) {
            system.addEquality(this.mTop.solverVariable, this.mBottom.solverVariable, 0,
                    6);
            if (!done) {
                system.addEquality(this.mTop.solverVariable, mParent.mTop.solverVariable,
                        0, 5);
            }
        }
    }

    /**
     * Expects 0 to 3 in left, right, top, bottom order. With any other value, resolve and
     * updateResolutionNodes return early, and addToSolver creates variables but adds no
     * constraints.
     */
    public void setBarrierType(int barrierType) {
        this.barrierType = barrierType;
    }

    public void setAllowsGoneWidgets(boolean allowsGoneWidgets) {
        this.allowsGoneWidgets = allowsGoneWidgets;
    }
}
