package base;

import kotlin.jvm.internal.DefaultConstructorMarker;

import component.ComponentMarker;
import component.ComponentBase;

public abstract class ContextComponent extends ComponentBase implements ComponentMarker
{
	/**
	 * The marker is ignored, so passing null is accepted here.
	 */
	public ContextComponent(final DefaultConstructorMarker marker) {
		// 引数は使わず、privateコンストラクタに委譲する
		this();
	}

	private ContextComponent() {
		
	}
}
