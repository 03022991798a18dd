package com.solbetor.finder.entities.queries.requests;

public class PromotionDetailsRequest extends BaseRequest {
}
