package com.renvovia.pbso.models.sexoffenders;

/**
 * Element type of ApiService.getSexOffenders. Nothing reads its content, so it has no fields.
 */
public class SexOffenderModel {
}
