/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: a model that the ATL
 * virtual machine reads or writes.
 */
package org.eclipse.m2m.atl.core;

public interface IModel {
}
