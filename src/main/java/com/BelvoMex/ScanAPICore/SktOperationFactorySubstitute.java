/*
 * Builds an SktOperationSubstitute for the given profile, writes it to ppOperation[0] and returns
 * 0.
 */
package com.BelvoMex.ScanAPICore;

class SktOperationFactorySubstitute extends SktOperationFactory
{
	@Override
	public long createOperation(SktDataEditingProfile dataEditing, SktOperation[] ppOperation)
	{
		long Result = 0;

        ppOperation[0] = new SktOperationSubstitute(dataEditing);

        return Result;
	}
}
