/*
 * Finds a social network by id in the payload of the init reply held by the application's flow
 * manager. The reply is read on each call, so a newer reply is picked up.
 */
package com.solbetor.finder.util;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.entities.unsorted.SocialMedia;

import java.util.List;

public abstract class SocialMediaRegistry
{
	/**
	 * The network with this id among those of the last init reply. Null when there is no reply,
	 * no list or no such network.
	 */
	public static SocialMedia findById(int id)
	{
		GBApplication app = GBApplication.getInstance();

		// Both null checks guard the cast and the getSocialMedia call below.
		if (app.getFlowManager().initResponse == null || app.getFlowManager().initResponse.getPayload() == null)
		{
			return null;
		}

		List<SocialMedia> networks = ((InitPayload) app.getFlowManager().initResponse.getPayload()).getSocialMedia();

		if (networks != null)
		{
			for (SocialMedia network : networks)
			{
				// Null entries are skipped, and when ids repeat the first match wins.
				if (network != null && network.getId() == id)
				{
					return network;
				}
			}
		}

		return null;
	}
}
