<?xml version="1.0" encoding="UTF-8"?>
<!-- Placeholder for the compiled ATL module FilterElements: the ATL compiler is served by no registry,
     so this only names the module; the ATL stand-in in stubs/ applies its rules. -->
<asm name="FilterElements"/>
