package app.health.model;

public class EvaluationResult {
}
