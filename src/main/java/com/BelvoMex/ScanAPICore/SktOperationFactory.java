/*
 * Base for factories that build one data-editing operation into an out-parameter.
 */
package com.BelvoMex.ScanAPICore;

abstract class SktOperationFactory
{
	public abstract long createOperation(SktDataEditingProfile dataEditing,SktOperation[] ppOperation);
}
