package com.solbetor.finder.entities.queries.requests;

public class MenuRequest extends BaseRequest {
}
