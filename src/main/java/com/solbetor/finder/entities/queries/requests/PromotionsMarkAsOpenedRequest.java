package com.solbetor.finder.entities.queries.requests;

public class PromotionsMarkAsOpenedRequest extends BaseRequest {
}
