/*
 * What one feature mapping says about one model element. Every component may be absent (null),
 * since the validators and the annotator each read only the ones they need.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp;

import java.util.List;

/**
 * The variability of one BPMN element under one feature.
 *
 * @param id        the id of the mapped element
 * @param presence  {@code include}, {@code exclude} or {@code skip}
 * @param connector the connector declared on the element
 * @param accepts   the connector options the element accepts
 */
public record ElementMapping(String id, String presence, Connector connector, List<String> accepts) {
}
