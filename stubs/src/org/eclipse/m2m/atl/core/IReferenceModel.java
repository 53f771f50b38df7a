/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: the metamodel that
 * models conform to.
 */
package org.eclipse.m2m.atl.core;

public interface IReferenceModel extends IModel {
}
