/*
 * An IOException that carries only a message, so derivation failures pass through ordinary
 * IOException handling.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import java.io.IOException;

/**
 * Thrown for any failure that aborts the derivation.
 */
public class DeriveException extends IOException
{

	public DeriveException(final String message)
	{
		super(message);
	}
}
