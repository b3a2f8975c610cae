package me.torrenor.mobilecg.call;

/**
 * Holds one parameter string for CallService.setQosParameter_. Nothing is parsed or
 * checked until run() is called.
 */
final class SetQosParameterRunnable implements Runnable {
  private final CallService service;
  private final String parameter;

  private SetQosParameterRunnable(CallService service, String parameter) {this.service = service;
    this.parameter = parameter;
  }

  private static Runnable get$Lambda(CallService service,
      String parameter) {
    return new SetQosParameterRunnable(service, parameter);
  }

  @Override
  public void run() {
    service.setQosParameter_(parameter);
  }

  public static Runnable lambdaFactory$(CallService service,
      String parameter) {
    return new SetQosParameterRunnable(service, parameter);
  }
}
