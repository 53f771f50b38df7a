/*
 * Gathers as string constants the namespace, prefix, tag names, attribute names and presence
 * values of the BPMN_VP extension, so the code that reads or writes these tags spells them in one
 * place. The word presence names both a tag and an attribute of the rule tag, so TAG_PRESENCE and
 * ATTR_PRESENCE hold equal strings.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

/**
 * Names of the BPMN_VP extension tags, their attributes and the presence values.
 */
public final class BpmnVpTags {

    /** Namespace bound to the {@link #BPMNVP_PREFIX} prefix. */
    public static final String BPMNVP_NS = "http://bpmn-vp/bpmn/extensions";

    /** Prefix of {@code bpmnvp:} names. */
    public static final String BPMNVP_PREFIX = "bpmnvp";

    /** Tag carrying the per-element presence setting. */
    public static final String TAG_PRESENCE = "presence";

    /** Presence value {@code include}. */
    public static final String PRESENCE_INCLUDE = "include";
    /** Presence value {@code exclude}. */
    public static final String PRESENCE_EXCLUDE = "exclude";
    /** Presence value {@code skip}. */
    public static final String PRESENCE_SKIP = "skip";

    /** Tag carrying a connector identity. */
    public static final String TAG_CONNECTOR = "connector";

    /** Attribute of the {@code connector} tag naming an option. */
    public static final String ATTR_OPTION = "option";

    /** Attribute of the {@code connector} tag naming a target. */
    public static final String ATTR_TARGET = "target";

    /** The {@code accepts} tag. */
    public static final String TAG_ACCEPTS = "accepts";

    /** Tag carrying a decision rule. */
    public static final String TAG_RULE = "rule";

    /** Attribute of the {@code rule} tag naming a feature. */
    public static final String ATTR_FEATURE = "feature";

    /** Attribute of the {@code rule} tag carrying a priority. */
    public static final String ATTR_PRIORITY = "priority";

    /** Attribute of the {@code rule} tag carrying a presence mode. */
    public static final String ATTR_PRESENCE = "presence";

    /** The {@code processFragment} tag. */
    public static final String TAG_PROCESS_FRAGMENT = "processFragment";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private BpmnVpTags() {
    }
}
