/*
 * One connector of a mapped element: the option it offers and the id of the node it connects to
 * when the element is left without an outgoing flow.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp;

/**
 * A connector declared on a flow node.
 *
 * @param option the option that the target must accept
 * @param target the id of the node the connector leads to
 */
public record Connector(String option, String target) {
}
