/*
 * Abstract component base whose only public constructor takes a ContextHolder; the no-argument one
 * is private.
 */
package base;

import core.ContextHolder;

import component.ComponentMarker;
import component.ComponentBase;

public abstract class ContextComponent extends ComponentBase implements ComponentMarker
{
	public ContextComponent(final ContextHolder contextHolder) {
		// 引数は使わず、privateコンストラクタに委譲する
		this();
	}

	private ContextComponent() {
		
	}
}
